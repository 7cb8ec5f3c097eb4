package com.vmware.pbm.app;

import com.vmware.pbm.capability.CapabilityMetadataRegistration;
import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.constants.SamplePolicyComponentEnums;
import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.profile.impl.CapabilityBasedProfileCreatorImpl;
import com.vmware.pbm.qs.listener.DatastoreTagChangePoller;
import com.vmware.pbm.util.ServerObjectRefMapper;
import com.vmware.pbm.util.ThreadPoolFactory.ThreadPoolTypeEnum;
import com.vmware.sps.pbm.PBMProviderFactory;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.app.CommonLocalService;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskScheduler;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * The PBM container of the SPS process: builds the PBM Spring context from the file named by the
 * "pbm.config" system property, as a child of the common context, and runs its start-up steps.
 */
public class PbmLocalService extends CommonLocalService {
   /**
    * System property names that setVlsiThreadPoolSizes writes for the VMOMI server thread pool.
    */
   public static final String VLSI_CORE_POOL_SIZE = "vlsi.threadpool.corePoolSize";
   public static final String VLSI_MAX_POOL_SIZE = "vlsi.threadpool.maxPoolSize";
   public static final String VLSI_QUEUE_SIZE = "vlsi.threadpool.queueSize";

   private static final Logger _logger = SPSLoggerFactory.getLogger(PbmLocalService.class);

   /**
    * Set by initInstance; getInstance returns null before that call. Both methods are
    * synchronized, so other threads see the reference once it is set.
    */
   private static PbmLocalService _instance;

   private PbmLocalService(ApplicationContext commonContext) {
      super(commonContext, "pbm.config");
   }

   public static synchronized PbmLocalService initInstance(ApplicationContext commonContext) {
      // Each call replaces the held instance and builds a new one from the given common context.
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
      // System.setProperty overwrites any value already set for these names, including one given
      // on the command line.
      System.setProperty(VLSI_CORE_POOL_SIZE, String.valueOf(config.getCorePoolSize()));
      System.setProperty(VLSI_MAX_POOL_SIZE, String.valueOf(config.getMaxPoolSize()));
      System.setProperty(VLSI_QUEUE_SIZE, String.valueOf(config.getQueueSize()));
   }

   /**
    * Builds the context, serves its managed objects with the VMOMI server (its calls pass the
    * activation validator of the context), registers the SPBM providers, then registers the
    * built-in capability schemas.
    */
   @Override
   public void run() throws Exception {
      // The context must be built first, since every bean lookup below reads it.
      super.run();
      Map<String, ManagedObject> managedObjects = getSpringService().getBeansOfType(ManagedObject.class);
      // Every ManagedObject bean of the context is served, not only a fixed list; the log shows
      // them by bean name.
      managedObjects.values().forEach(Server::register);
      _logger.info("VMOMI server serves {}", managedObjects.keySet());
      // getIfAvailable yields null when the context has no validator bean, and that null is what
      // the server is given.
      Server.setActivationValidator(
            getSpringService().getBeanProvider(ActivationValidator.class).getIfAvailable());
      // getBean throws when no PBMProviderFactory bean exists, ending run before the capability
      // schemas are registered.
      getSpringService().getBean(PBMProviderFactory.class).spsInit();
      registerBuiltInCapabilitySchemas();
   }

   /**
    * Schedules the scheduled tasks of the PBM context, and its datastore tag change pollers, with
    * its task scheduler; restarts the datastore compliance computations left pending.
    */
   @Override
   public void startBackgroundThreads() {
      // getBean throws unless the context holds exactly one TaskScheduler, and then nothing is
      // scheduled.
      TaskScheduler scheduler = getSpringService().getBean(TaskScheduler.class);
      // Every ScheduledRunnable bean is scheduled, so a new periodic task only has to be declared
      // as a bean.
      getSpringService().getBeansOfType(TaskScheduler.ScheduledRunnable.class).values()
            .forEach(scheduler::scheduleTask);
      getSpringService().getBeansOfType(DatastoreTagChangePoller.class).values()
            .forEach(poller -> poller.schedule(scheduler));
      getSpringService().getBean(ComplianceService.class).restartComputeCompliance();
   }

   /**
    * Registers the common schema, and the PMem and disk provisioning schemas when their features
    * are on, with the capability metadata manager; failures are only logged.
    */
   private void registerBuiltInCapabilitySchemas() {
      CapabilityMetadataRegistration registration = getSpringService()
            .getBeanProvider(CapabilityMetadataRegistration.class).getIfAvailable();
      // The schema registration is skipped entirely when the context defines no registration bean.
      if (registration != null) {
         registration.registerCommonCapabilityMetadata();
         registration.registerPMemCapabilityMetadata();
         registration.registerDiskProvisioningCapabilityMetadata();
      }
   }

   /**
    * The in-place (NDU) data upgrade, run when the KVUpgradeRequired record is stored: profiles,
    * associations and compliance results are written again, with the secondary keys of this
    * version, then the record is removed.
    */
   public void runNDUUpgrade() {
      PersistenceManager pm = getSpringService().getBean(PersistenceManager.class);
      VersionedObject<UpgradeData> upgradeData = pm.getKVUpgradeData();
      // No upgrade record means no upgrade is pending, and the store is left untouched.
      if (upgradeData == null) {
         return;
      }
      List<VersionedObject<? extends Serializable>> profiles = new ArrayList<>();
      // Secondary keys are recomputed from each stored value, so keys of the older version are
      // replaced when the profile is written back.
      for (VersionedObject<CapabilityBasedProfile> profile : pm.getAllCapabilityBasedProfiles()) {
         profile.setSecondaryKeys(
               PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER.apply(profile.getValue()));
         profiles.add(profile);
      }
      pm.update(profiles);
      // Associations and compliance results are read page by page but collected into whole lists
      // before they are written back.
      pm.updateEntityAssociationData(pm.getAllEntityAssociationDataByPagination().stream()
            .map(VersionedObject::getValue).collect(Collectors.toList()));
      pm.updateComplianceResults(pm.getAllComplianceResultsByPagination());
      // The record is deleted last, so if any write above throws, the record stays and the next
      // call runs the whole upgrade again.
      pm.delete(upgradeData);
      _logger.info("NDU upgrade of {} profiles done", profiles.size());
   }

   /**
    * Creates the sample policy components once: not again after the record of their creation.
    */
   public void createSamplePolicyComponents() {
      // values() passes every constant, so a new sample component is picked up without any change
      // here.
      getSpringService().getBean(CapabilityBasedProfileCreatorImpl.class)
            .createPolicyComponents(Arrays.asList(SamplePolicyComponentEnums.values()));
   }

   /**
    * Creates the system default profiles that are not stored yet.
    */
   public void createSystemProfiles() {
      // complementOf(of(NONE)) is every constant except NONE, so a new default profile constant is
      // created here with no change.
      getSpringService().getBean(CapabilityBasedProfileCreatorImpl.class)
            .createSystemProfiles(EnumSet.complementOf(EnumSet.of(DefaultProfileEnums.NONE)));
   }

   /**
    * Registers a provider of this process with PBM: the VMOMI server serves it under its
    * reference, so it is reached like a remote provider; a compliance provider is also registered
    * with the compliance provider registry.
    */
   public void registerLocalProvider(ProviderInfo providerInfo, Provider provider)
         throws InvalidArgument, PBMFault {
      // This check runs before Server.register, so a rejected provider is never served.
      if (providerInfo.getUniqueId() == null || provider == null) {
         throw ExceptionUtil.createInvalidArgumentException(
               "A provider needs a unique id and an object", "providerInfo");
      }
      // Every provider is served; only one with ComplianceProviderInfo is also handed to the
      // registry.
      Server.register(provider);
      if (providerInfo instanceof ComplianceProviderInfo) {
         // The future is created here and not kept, so an error the registry reports through it is
         // not seen by this method. Only a thrown error reaches the caller.
         getSpringService().getBean(ComplianceProviderRegistry.class).registerComplianceProvider(
               (ComplianceProviderInfo) providerInfo, new BlockingFuture<>());
      }
      _logger.info("Registered local provider {}", providerInfo.getUniqueId());
   }

   /**
    * Null when the context defines no ProfileManager bean, whereas getServerObjectRefMapper throws
    * when its bean is missing.
    */
   public ProfileManager getProfileManager() {
      return getSpringService().getBeanProvider(ProfileManager.class).getIfAvailable();
   }

   public ServerObjectRefMapper getServerObjectRefMapper() {
      return getSpringService().getBean(ServerObjectRefMapper.class);
   }

   /**
    * Null when the context defines no VasaProcessor bean.
    */
   public VasaProcessor getVasaProcessor() {
      return getSpringService().getBeanProvider(VasaProcessor.class).getIfAvailable();
   }
}
