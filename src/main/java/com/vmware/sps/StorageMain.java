/*
 * Starts the storage service process, hosting up to three local services (PBM, SMS, VSLM) in one
 * JVM on a shared Spring context. main first builds and initializes the common context, then
 * creates each service whose config system property is non-empty, and registers a shutdown hook.
 * It then drives the created services through the same phases in a fixed order: run, PBM's NDU
 * upgrade, background threads, PBM sample policy components and system profiles, vSAN health
 * client setup, and finally join. The three service references are static fields shared by main,
 * the shutdown hook and getVasaProcessor; a null field means that service was not configured.
 */
package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.external.SolutionUserData;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.logging.SpsLogConfigurator;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.serviceclient.tag.TagClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.util.OperationIdUtil;
import com.vmware.vslm.app.VslmLocalService;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Main class for Storage profile (SPS) managed object
 */
public final class StorageMain {

   private static final Logger _logger =
      SPSLoggerFactory.getLogger(StorageMain.class);

   /**
    * Each stays null when its config property is absent or empty; main and the shutdown hook check
    * for null before every call on it.
    */
   private static PbmLocalService _pbmLocalService = null;
   private static SmsLocalService _smsLocalService = null;
   private static VslmLocalService _vslmLocalService = null;

   /**
    * Throws even when invoked through reflection, so no instance of this holder of static entry
    * points can exist.
    */
   private StorageMain() {
      throw new UnsupportedOperationException(
         String.format("Utility class %s cant be constructed", getClass().getName()));
   }

   public static void main(String args[]) throws Exception {
      try {
         ApplicationContext commonAppContext = commonInitialization();
         // PBM must be loaded before SMS, because loadSmsService hands SMS the PBM profile manager
         // only when _pbmLocalService is already set.
         loadPbmService(commonAppContext);
         loadSmsService(commonAppContext);
         loadVslmService(commonAppContext);
         // The hook is registered after all services are created but before any is run, so a
         // shutdown during startup still stops whatever exists.
         registerShutdownHook();

         // Each phase is carried out for every configured service before the next phase begins;
         // for example all run calls return before PBM's NDU upgrade, and background threads start
         // only after that upgrade.
         if (_pbmLocalService != null) {
            _pbmLocalService.run();
         }

         if (_smsLocalService != null) {
            _smsLocalService.run();
         }

         if (_vslmLocalService != null) {
            _vslmLocalService.run();
         }

         if (_pbmLocalService != null) {
            _pbmLocalService.runNDUUpgrade();
         }

         if (_pbmLocalService != null) {
            _pbmLocalService.startBackgroundThreads();
         }

         if (_smsLocalService != null) {
            _smsLocalService.startBackgroundThreads();
         }

         if (_vslmLocalService != null) {
            _vslmLocalService.startBackgroundThreads();
         }

         if (_pbmLocalService != null) {
            _pbmLocalService.createSamplePolicyComponents();
         }

         if (_pbmLocalService != null) {
            _pbmLocalService.createSystemProfiles();
         }

         if (_pbmLocalService != null) {
            // The HostSyncManager comes from PBM's own Spring context rather than the common one.
            HostSyncManager hostSyncManager =
                  _pbmLocalService.getSpringService().getBean(HostSyncManager.class);
            hostSyncManager.initializeVsanHealthClient();
         }

         // join blocks the main thread; SMS and VSLM are joined only after PBM's join returns.
         if (_pbmLocalService != null) {
            _pbmLocalService.join();
         }

         if (_smsLocalService != null) {
            _smsLocalService.join();
         }

         if (_vslmLocalService != null) {
            _vslmLocalService.join();
         }

      } catch (Exception e) {
         _logger.error("Exception when running SPS service ", e);
         // The exception is logged here and then rethrown, so the main thread still ends with it.
         throw e;
      }
   } // end Main()

   /**
    * Common Spring context and service that needs to be loaded from both PBM and SMS
    * @return the common application context
    * @throws Exception
    */
   private static ApplicationContext commonInitialization() throws Exception {
      // Logging, VLSI thread-pool sizes and the main thread operation id are set before any Spring
      // context is created.
      SpsLogConfigurator.setup();

      PbmLocalService.setVlsiThreadPoolSizes();
      OperationIdUtil.setMainThreadOpId();

      String commonBeansFilename = System.getProperty("common.config");
      // common.config is the only mandatory property; without it startup stops before any service
      // is created.
      if (commonBeansFilename == null) {
         throw new RuntimeException("Missing value of common.config system property.");
      }

      // Create Spring context
      ApplicationContext commonAppContext =
         CommonSpringService.createSpringAppContext(commonBeansFilename, null);

      // Load all shared components
      SolutionUserData solutionUserData = commonAppContext.getBean(SolutionUserData.class);
      // Shared clients are initialized in this order: solution user data, admin vpxd client
      // manager, QsClientManager, then tag client manager.
      solutionUserData.initialize();
      VpxdClientManager vpxdClientManager = commonAppContext
            .getBean("adminConnVpxdClientManager", VpxdClientManager.class);
      vpxdClientManager.initialize();
      QsClientManager qsClientManager = commonAppContext.getBean(QsClientManager.class);
      qsClientManager.initialize();
      TagClientManager tagClientManager = commonAppContext
            .getBean("tagClientManager", TagClientManager.class);
      tagClientManager.initialize();

      return commonAppContext;
   }

   // Instantiate SMS without loading any components
   private static void loadSmsService(ApplicationContext commonAppContext) {
      String smsConfigFileName = System.getProperty("sms.config");
      // Only the presence of sms.config is checked here; the file name is logged but not passed
      // on, since initInstance receives just the common context.
      boolean runSms = (smsConfigFileName != null && !smsConfigFileName.isEmpty());
      if (!runSms) {
         // A missing config is logged as an error but is not fatal; the SMS field stays null and
         // every later phase skips it.
         _logger.error("Don't start SMS container as config file is missing.");
         return;
      }

      _logger.info("Starting SMS container using config file: {}", smsConfigFileName);
      _smsLocalService = SmsLocalService.initInstance(commonAppContext);
      // SMS receives PBM's profile manager only when PBM was loaded first; with no PBM this link
      // is skipped.
      if (_pbmLocalService != null) {
         _smsLocalService.setProfileManager(_pbmLocalService.getProfileManager());
      }
   }

   // Instantiate PBM without loading any components
   private static void loadPbmService(ApplicationContext commonAppContext)
         throws Exception {
      String pbmConfigFileName = System.getProperty("pbm.config");
      boolean runPbm = (pbmConfigFileName != null && !pbmConfigFileName.isEmpty());
      if (!runPbm) {
         _logger.error("Don't start PBM container as config file is missing.");
         return;
      }

      _logger.info("Starting PBM container using config file: {}", pbmConfigFileName);
      _pbmLocalService = PbmLocalService.initInstance(commonAppContext);
   }

   // Instantiate VSLM without loading any components
   private static void loadVslmService(ApplicationContext commonAppContext)
         throws Exception {
      String vslmConfigFileName = System.getProperty("vslm.config");
      boolean runVslm = (vslmConfigFileName != null && !vslmConfigFileName.isEmpty());
      if (!runVslm) {
         _logger.error("Don't start VSLM container as config file is missing.");
         return;
      }

      _logger.info("Starting VSLM container using config file: {}", vslmConfigFileName);
      _vslmLocalService = VslmLocalService.initInstance(commonAppContext);
   }

   // @return VASA processor of the PBM service
   public static VasaProcessor getVasaProcessor() {
      // Delegates to the PBM service, so it relies on main having loaded PBM (pbm.config set and
      // non-empty).
      return _pbmLocalService.getVasaProcessor();
   }

   private static void registerShutdownHook() {
      _logger.info("Registering shutdown hook for SPS service");
      final Thread shutdownHook = new Thread("sps-shutdown") {

         @Override
         public void run() {
            // Close PBM Server
            if (_pbmLocalService != null) {
               // Each stop is wrapped separately, so a failure stopping PBM is logged and SMS and
               // VSLM are still stopped; the order is PBM, SMS, VSLM.
               try {
                  _pbmLocalService.stop();
                  _logger.debug("Completed shutdown of PBM component");
               } catch (Exception exception) {
                  _logger.error(
                     "Exception encountered while shutting down PBM component",
                     exception);
               }
            }

            // Close SMS Server
            if (_smsLocalService != null) {
               try {
                  _smsLocalService.stop();
                  _logger.debug("Completed shutdown of SMS component");
               } catch (Exception exception) {
                  _logger.error(
                     "Exception encountered while shutting down SMS component",
                     exception);
               }
            }

            // Close VSLM Server
            if (_vslmLocalService != null) {
               try {
                  _vslmLocalService.stop();
                  _logger.debug("Completed shutdown of VSLM component");
               } catch (Exception exception) {
                  _logger.error(
                     "Exception encountered while shutting down VSLM component",
                     exception);
               }
            }

            _logger.info("Completed shutdown hook execution for SPS service");
         }
      };

      // The JVM starts this thread when it begins shutting down, such as on normal exit or an
      // interrupt signal.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      _logger.info("Successfully registered shutdown hook for SPS service");
   }
}
