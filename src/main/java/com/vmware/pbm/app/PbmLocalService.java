package com.vmware.pbm.app;

import com.vmware.pbm.util.ThreadPoolFactory.ThreadPoolTypeEnum;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.storage.common.app.CommonLocalService;

import org.springframework.context.ApplicationContext;

/**
 * The PBM container of the SPS process: builds the PBM Spring context from the file named by the
 * "pbm.config" system property, as a child of the common context, and runs its start-up steps.
 */
public class PbmLocalService extends CommonLocalService {
   public static final String VLSI_CORE_POOL_SIZE = "vlsi.threadpool.corePoolSize";
   public static final String VLSI_MAX_POOL_SIZE = "vlsi.threadpool.maxPoolSize";
   public static final String VLSI_QUEUE_SIZE = "vlsi.threadpool.queueSize";

   private static PbmLocalService _instance;

   private PbmLocalService(ApplicationContext commonContext) {
      super(commonContext, "pbm.config");
   }

   public static synchronized PbmLocalService initInstance(ApplicationContext commonContext) {
      _instance = new PbmLocalService(commonContext);
      return _instance;
   }

   public static synchronized PbmLocalService getInstance() {
      return _instance;
   }

   /**
    * Hands the VLSI pool sizes of sps.properties to the VMOMI server through system properties.
    */
   public static void setVlsiThreadPoolSizes() {
      SpsConfiguration.ThreadPoolConfig config =
            SpsConfiguration.getThreadPoolConfig(ThreadPoolTypeEnum.VLSI);
      System.setProperty(VLSI_CORE_POOL_SIZE, String.valueOf(config.getCorePoolSize()));
      System.setProperty(VLSI_MAX_POOL_SIZE, String.valueOf(config.getMaxPoolSize()));
      System.setProperty(VLSI_QUEUE_SIZE, String.valueOf(config.getQueueSize()));
   }

   public void runNDUUpgrade() {
   }

   public void createSamplePolicyComponents() {
   }

   public void createSystemProfiles() {
   }

   public ProfileManager getProfileManager() {
      return getSpringService().getBeanProvider(ProfileManager.class).getIfAvailable();
   }

   public VasaProcessor getVasaProcessor() {
      return getSpringService().getBeanProvider(VasaProcessor.class).getIfAvailable();
   }
}
