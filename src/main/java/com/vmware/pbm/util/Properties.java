/*
 * Gives the rest of the program one shared, lazily created holder of PBM settings, backed by a
 * PropertiesWrapper over pbm.properties. Typed getters with defaults and a bulk setter all
 * delegate to that single wrapper, so values written through setProperty are what later reads
 * return. A test error mode, switched on by pbm.test.errorTestEnabled, lets callers ask whether a
 * named method should fail and which fault class to throw.
 */
package com.vmware.pbm.util;

import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.PropertiesWrapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Class to read and set the PBM properties.
 */
public class Properties {
   private static final Logger logger = SPSLoggerFactory.getLogger(Properties.class);
   
   /**
    * Private, so the only instance is the one handed out by getInstance.
    */
   private Properties() {}

   public static final String PROPERTY_FILE_NAME = "pbm.properties";

   /**
    * Property for serverGuid.
    */
   public static final String PROPERTY_SERVER_GUID_KEY = "pbm.serverGuid";

   public static final String PROPERTY_SERVER_GUID_DEFAULT = "##PBM_SERVER_GUID##";

   public static final String PROPERTY_TAGSERVICE_POLLING_PERIOD = "pbm.tagSevicePollingPeriod";

   public static final String PROPERTY_SPS_EXTENSION_KEY = "pbm.extensionKey"; 

   /**
    * Property for FCD shared lock count.
    */
   public static final String PROPERTY_FCD_SHARED_LOCK_COUNT = "pbm.fcdSharedLockCount";

   public static final String TEST_PROPERTY_ERROR_TEST_ENABLED = "pbm.test.errorTestEnabled";
   public static final String TEST_PROPERTY_METHOD_TO_FAIL = "pbm.test.methodToFail";
   public static final String TEST_PROPERTY_FAULT = "pbm.test.fault";

   /**
    * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
    */
   public static final List<String> SUPPORTED_FAILED_METHODS = Arrays.asList("queryAssociatedProfiles",
                                                                             "retrieveContentAsString",
                                                                             "reconfigVmAssociations");

   /**
    * The JVM initializes this holder, and so builds the instance and its wrapper, on the first
    * getInstance call, and class-init locking makes that thread-safe.
    */
   private static class SingletonHolder {
      private static final Properties instance = new Properties();
   }

   public static Properties getInstance() {
      return SingletonHolder.instance;
   }

   private PropertiesWrapper props = new PropertiesWrapper(PROPERTY_FILE_NAME);

   public String getProperty(String key) {
      return props.getProperty(key);
   }

   public String getProperty(String key, String defaultValue) {
      return props.getProperty(key, defaultValue);
   }

   public int getIntProperty(String key, int defaultValue) {
      return props.getIntProperty(key, defaultValue);
   }

   public boolean getBoolProperty(String key, boolean defaultValue) {
      return props.getBoolProperty(key, defaultValue);
   }

   public Duration getDurationProperty(String key, Duration defaultValue) {
      return props.getDurationProperty(key, defaultValue);
   }

   /**
    * Sets each of the given properties.
    *
    * @param propMap mapping between key-value properties
    */
   public void setProperty(HashMap<String, String> propMap) throws Exception {
      // Starts empty so the error message always has a key; a null propMap fails at entrySet and
      // reports "name=" with nothing after it.
      String key = "";
      try {
         for (Map.Entry<String, String> entry : propMap.entrySet()) {
            key = entry.getKey();
            // Entries are applied one at a time, so if one fails, those set before it stay set.
            props.setProperty(key, entry.getValue());
            logger.info("Set property name={}, value={} successfully", key,
                  entry.getValue());
         }
      } catch (Exception e) {
         String errorMessage = "Failed to set property name=" + key;
         logger.error(errorMessage, e);
         // Only the message is rethrown; the cause is kept only in the log entry above.
         throw new RuntimeException(errorMessage);
      }
   }

   /**
    * Check if error mode is enabled on the given {@code methodName}
    */
   public boolean isErrorModeEnabledOnMethod(String methodName) {
      if (!isErrorModeEnabled()) {
         return false;
      }
      // The match is exact and case-sensitive, and an absent property matches no method.
      String failedMethod = props.getProperty(TEST_PROPERTY_METHOD_TO_FAIL, null);
      if (failedMethod != null && failedMethod.equals(methodName)) {
         return true;
      }
      return false;
   }

   /**
    * Get the name of the exception class to throw in error mode.
    */
   public String getErrorTestFaultClassName() {
      if (!isErrorModeEnabled()) {
         // Null here means error mode is off, not that no fault is configured.
         return null;
      }
      return props.getProperty(TEST_PROPERTY_FAULT, null);
   }

   private boolean isErrorModeEnabled() {
      boolean errorEnabled = false;
      String enabled = props.getProperty(TEST_PROPERTY_ERROR_TEST_ENABLED);
      if (enabled != null) {
         // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" leave error
         // mode off.
         errorEnabled = Boolean.valueOf(enabled);
      }
      return errorEnabled;
   }
}
