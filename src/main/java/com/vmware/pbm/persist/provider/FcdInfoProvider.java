/*
 * A Spring component giving a key-value provider for FcdInfo data; since the @Value text is not a
 * placeholder, the literal string is used as the store name.
 */
package com.vmware.pbm.persist.provider;

import com.vmware.vim.storage.common.kv.BasicKvProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * FcdInfo BasicKVProvider implementation.
 *
 */
@Component
public class FcdInfoProvider extends BasicKvProvider {

   @Autowired
   public FcdInfoProvider(@Value("spbmFcdInfoProvider") String kvName) {
      super(kvName);
   }

}
