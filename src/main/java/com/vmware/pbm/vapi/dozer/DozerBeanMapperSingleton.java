/*
 * Lazily builds one Dozer mapper from a mapping file in this package and returns it to every
 * caller; synchronization keeps concurrent first calls from building two.
 */
package com.vmware.pbm.vapi.dozer;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;

public class DozerBeanMapperSingleton {

   private DozerBeanMapperSingleton() {
   }

   private static Mapper instance = null;

   public static synchronized Mapper getInstance() {
      if (instance == null) {
         List<String> mappingFiles = new ArrayList<String>();
         // Turns the package name into a classpath path ending in dozerBeanMapping.xml.
         mappingFiles.add(DozerBeanMapperSingleton.class.getPackage().getName().replace('.', '/') + "/dozerBeanMapping.xml");
         instance = new DozerBeanMapper(mappingFiles);
      }
      return instance;
   }
}
