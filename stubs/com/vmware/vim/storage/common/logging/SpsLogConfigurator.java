/* Stand-in for the storage-common log set-up: configures reload4j from a properties file on the class path. */
package com.vmware.vim.storage.common.logging;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public final class SpsLogConfigurator {
   public static final String DEFAULT_LOG4J_FILE = "log4j.properties";

   private SpsLogConfigurator() {
   }

   public static void setup() {
      setup(DEFAULT_LOG4J_FILE);
   }

   public static void setup(String log4jPropertiesName) {
      URL url = SpsLogConfigurator.class.getClassLoader().getResource(log4jPropertiesName);
      if (url == null) {
         throw new IllegalStateException("Log configuration not found: " + log4jPropertiesName);
      }
      PropertyConfigurator.configure(url);
   }
}
