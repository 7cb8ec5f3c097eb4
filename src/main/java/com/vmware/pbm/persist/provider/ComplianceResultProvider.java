/*
 * A Spring component giving a key-value provider for compliance results; the @Value text has no
 * ${...} placeholder, so the literal string becomes the store name.
 */
package com.vmware.pbm.persist.provider;

import com.vmware.vim.storage.common.kv.BasicKvProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * BasicKVProvider created to store and retrieve compliance results.
 *
 */
@Component
public class ComplianceResultProvider extends BasicKvProvider {

   @Autowired
   public ComplianceResultProvider(@Value("spbmComplianceResultProvider") String kvName) {
      super(kvName);
   }
}
