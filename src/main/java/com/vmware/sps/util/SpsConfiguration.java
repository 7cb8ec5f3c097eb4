/*
 * Loads the service configuration once, in a static initializer, from a properties file named by
 * the sps.properties system property (default sps.properties), and exposes the results through
 * static fields and lookups. The extension key, server URL and two wait times are fixed at class
 * load. Thread pool settings are reread from the properties on every getThreadPoolConfig call and
 * packed into a read-only ThreadPoolConfig. The server GUID is shared mutable state guarded by the
 * class lock: the setter may assign it, and otherwise the first getter call creates it. Any
 * failure while loading aborts class initialization with a RuntimeException.
 */
package com.vmware.sps.util;

import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.PropertiesWrapper;
import com.vmware.vim.storage.common.util.UUIDFactory;

import java.util.UUID;

import org.slf4j.Logger;

public class SpsConfiguration {
   public static final String VASA_VERSION = "3.0";
   private final static Logger _logger = SPSLoggerFactory.getLogger(SpsConfiguration.class);
   /**
    * Kept after class load because getThreadPoolConfig reads from it on each call.
    */
   private static PropertiesWrapper _properties;
   /**
    * Null means no GUID is assigned yet; getServerGuid fills it lazily.
    */
   private static String _serverGuid = null;
   public static final String _extensionKey;
   public static final String _pbmServerUrl;
   /**
    * In seconds, read with a default of 480 (8 * 60).
    */
   public static final Integer _complianceTaskWaitTimeInSecs;
   /**
    * In seconds, read with a default of 60.
    */
   public static final Integer _syncPolicyRetryWaitTimeInSecs;

   public static final String SPS_PROPERTIES_FILE = "sps.properties";

   /**
    * <p>
    * Key of the VLSI core pool size read when 'spbm.vlsi.threadpool.corePoolSize.config'
    * is "auto" (the default) <br>
    * Any other value of 'spbm.vlsi.threadpool.corePoolSize.config' leads to using the
    * Threadpool size config from 'spbm.vlsi.threadpool.corePoolSize.manual' <br>
    * Either key falls back to 10 when not set.
    * </p>
    */
   public static final String VLSI_THREADPOOL_COREPOOLSIZE_AUTO_KEY =
         "spbm.vlsi.threadpool.corePoolSize.auto";

   /**
    * Held as strings and parsed with Integer.parseInt where used; the small value is the fallback
    * for both VLSI core pool size keys.
    */
   public static final String VLSI_THREADPOOL_COREPOOLSIZE_SMALL = "10";

   public static final String VLSI_THREADPOOL_COREPOOLSIZE_LARGE = "20";

   static {
      String configFileName = SPS_PROPERTIES_FILE; // default
      try {
         // Try getting the system property. If failed, continue with default value.
         try {
            // The two-argument System.getProperty returns the default when the property is unset;
            // the catch covers a SecurityException thrown when a security manager denies access.
            configFileName = System.getProperty(
                  "sps.properties",
                  SPS_PROPERTIES_FILE);
         } catch(Exception e) {
            _logger.warn("Error retrieving system property, using 'sps.properties'. Exception:"+e);
            configFileName = SPS_PROPERTIES_FILE;
         }

         _properties = new PropertiesWrapper(configFileName);
         _serverGuid = null;

         // Final static fields must be assigned exactly once on every path that completes
         // normally; because the outer catch rethrows, the compiler accepts these assignments
         // inside the try.
         _extensionKey = _properties.getProperty("sps.extensionKey", null);

         _pbmServerUrl = _properties.getProperty("sps.pbmServerUrl", null);

         _logger.debug("server GUID from the config file - " + _serverGuid);

         _complianceTaskWaitTimeInSecs =
               _properties.getIntProperty("sps.compliance.complianceTaskWaitTime", 8 * 60);
         _syncPolicyRetryWaitTimeInSecs = _properties.getIntProperty(
               "sps.syncPolicy.retryWaitTime", 1 * 60);
      } catch (Exception e) {
         _logger.error("Error reading the configuration file: " + e);
         // Rethrowing makes class initialization fail, so the first use of SpsConfiguration raises
         // ExceptionInInitializerError and later uses raise NoClassDefFoundError.
         throw new RuntimeException("Error reading the configuration file:", e);
      }
   }

   /**
    * It shares the class lock with getServerGuid, so a value set here is visible to later getter
    * calls and is not replaced by a lazily generated one.
    */
   public static synchronized void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   /**
    * The null check and the assignment run under the class lock, so concurrent first calls produce
    * a single GUID.
    */
   public static synchronized String getServerGuid() {
      if (_serverGuid == null) {
         _serverGuid = (new UUIDFactory.RandomSource()).getServerGuid();
      }
      return _serverGuid;
   }

   /**
    * Returns a new random UUID on every call and leaves the stored server GUID untouched.
    */
   public static String generateServerGuid() {
      return UUID.randomUUID().toString();
   }

   public static class ThreadPoolConfig {
      private int corePoolSize;
      private int maxPoolSize;
      private int keepAliveTime;
      private int queueSize;

      public ThreadPoolConfig(int corePoolSize, int maxPoolSize, int keepAliveTime,
            int queueSize) {
         this.corePoolSize = corePoolSize;
         this.maxPoolSize = maxPoolSize;
         this.keepAliveTime = keepAliveTime;
         this.queueSize = queueSize;
      }

      public int getCorePoolSize() {
         return corePoolSize;
      }

      public int getMaxPoolSize() {
         return maxPoolSize;
      }

      public int getKeepAliveTime() {
         return keepAliveTime;
      }

      public int getQueueSize() {
         return queueSize;
      }
   }

   public static ThreadPoolConfig getThreadPoolConfig(
         ThreadPoolFactory.ThreadPoolTypeEnum threadPoolType) {
      int corePoolSize = 0;
      int maxPoolSize = 0;
      // Queue size and keep-alive are common to all pool types; only the VLSI case overrides queue
      // size, from its own key with a default of 50.
      int queueSize = _properties.getIntProperty("spbm.threadpool.queueSize", 100);
      int keepAliveTime = _properties.getIntProperty("spbm.threadpool.keepAlive", 10);
      switch (threadPoolType) {
         case PROFILE:
            corePoolSize = _properties.getIntProperty("spbm.profile.threadpool.corePoolSize", 5);
            maxPoolSize = _properties.getIntProperty("spbm.profile.threadpool.maxPoolSize", 32);
            break;
         case POLICY_BLOB:
            corePoolSize =
                  _properties.getIntProperty("spbm.policyBlob.threadpool.corePoolSize", 10);
            maxPoolSize = _properties.getIntProperty("spbm.policyBlob.threadpool.maxPoolSize", 32);
            break;
         case VCQUERY:
            corePoolSize = _properties.getIntProperty("spbm.vcquery.threadpool.corePoolSize", 10);
            maxPoolSize = _properties.getIntProperty("spbm.vcquery.threadpool.maxPoolSize", 32);
            break;
         case VENDOR_PROVIDER:
            corePoolSize =
                  _properties.getIntProperty("spbm.vendorProvider.threadpool.corePoolSize", 10);
            maxPoolSize =
                  _properties.getIntProperty("spbm.vendorProvider.threadpool.maxPoolSize", 32);
            break;
         case VLSI:

            String coreSizeConfigValue =
                  _properties.getProperty("spbm.vlsi.threadpool.corePoolSize.config", "auto");

            // The comparison is exact and case-sensitive, so any other value selects the manual
            // key; for example "AUTO" reads spbm.vlsi.threadpool.corePoolSize.manual, falling back
            // to 10.
            if (coreSizeConfigValue.equals("auto")) {
               // pass the auto optimized value from here for corePoolSize.
               corePoolSize =
                     _properties.getIntProperty(VLSI_THREADPOOL_COREPOOLSIZE_AUTO_KEY,
                           Integer.parseInt(VLSI_THREADPOOL_COREPOOLSIZE_SMALL));
            } else {
               // pass the size value passed in the below key value.
               corePoolSize =
                     _properties.getIntProperty("spbm.vlsi.threadpool.corePoolSize.manual",
                           Integer.parseInt(VLSI_THREADPOOL_COREPOOLSIZE_SMALL));
            }

            maxPoolSize = _properties.getIntProperty("spbm.vlsi.threadpool.maxPoolSize", 50);
            queueSize = _properties.getIntProperty("spbm.vlsi.threadpool.queueSize", 50);
            break;
         // Only the core size is read here, so maxPoolSize stays 0 in the returned config.
         case FORKJOINPOOL:
            corePoolSize = _properties.getIntProperty("spbm.forkjoin.threadpool.corePoolSize", 10);
            break;
         default:
            // Pool types not listed above get core 5 and max 32 unless the generic keys are
            // configured.
            corePoolSize = _properties.getIntProperty("spbm.generic.threadpool.corePoolSize", 5);
            maxPoolSize = _properties.getIntProperty("spbm.generic.threadpool.maxPoolSize", 32);
            break;
      }
      return new ThreadPoolConfig(corePoolSize, maxPoolSize, keepAliveTime, queueSize);
   }
}
