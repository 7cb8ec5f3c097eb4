package com.vmware.spbm.domain.policy.dozer;

import java.util.Collections;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;

/**
 * The Dozer mapper of the policy domain, built once from dozerBeanMapping.xml of this package:
 * maps domain sub profiles and capabilities to their VMODL forms.
 */
public class DozerBeanMapperSingleton {

   private static Mapper instance = null;

   private DozerBeanMapperSingleton() {
   }

   /**
    * Synchronized so that two first callers cannot both build a mapper. The mapping file is named
    * by a classpath path made from this package name, dots turned into slashes.
    */
   public static synchronized Mapper getInstance() {
      if (instance == null) {
         instance = new DozerBeanMapper(Collections.singletonList(
               DozerBeanMapperSingleton.class.getPackage().getName().replace('.', '/')
                     + "/dozerBeanMapping.xml"));
      }
      return instance;
   }
}
