/*
 * Stand-in for the SMS container of the process: a singleton whose context comes from -Dsms.config
 * (created on first use when nothing initialised it). Its managers work on the SmsStandIn, whose
 * providers are the "provider" objects of the VC stand-in inventory: run() registers each of them.
 * The storage manager answers the replication groups of the providers (see SmsStandIn).
 */
package com.vmware.vim.sms.util;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.SmsStandIn;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.storage.common.app.CommonLocalService;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.core.Future;

public class SmsLocalService extends CommonLocalService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(SmsLocalService.class);

   private static SmsLocalService _instance;

   private ProfileManager _profileManager;
   private final SmsStandIn _standIn = new SmsStandIn();
   private final PolicyManager _policyManager = new PolicyManager(_standIn);
   private final ManagedObjectReference _storageManagerRef =
         new ManagedObjectReference("StorageManager", "SmsStorageManager");
   private final StorageManager _storageManager = new StorageManager() {
      @Override
      public ManagedObjectReference _getRef() {
         return _storageManagerRef;
      }

      @Override
      public void queryReplicationGroupInfo(ReplicationGroupFilter rgFilter,
            Future<GroupOperationResult[]> result) {
         result.set(_standIn.queryReplicationGroupInfo(rgFilter.getGroupId()));
      }
   };

   private SmsLocalService(ApplicationContext commonContext) {
      super(commonContext, "sms.config");
   }

   public static synchronized SmsLocalService initInstance(ApplicationContext commonContext) {
      _instance = new SmsLocalService(commonContext);
      return _instance;
   }

   public static synchronized SmsLocalService getInstance() {
      if (_instance == null) {
         _instance = new SmsLocalService(null);
      }
      return _instance;
   }

   public void setProfileManager(ProfileManager profileManager) {
      _profileManager = profileManager;
   }

   /** Builds the context, then registers every provider of the inventory; refusals are logged. */
   @Override
   public void run() throws Exception {
      super.run();
      for (String providerId : _standIn.getInventoryProviders()) {
         try {
            _standIn.addProvider(providerId);
            _logger.info("Registered VASA provider {}", providerId);
         } catch (Exception e) {
            _logger.error("VASA provider {} not registered: {}", providerId, e.toString());
         }
      }
   }

   public SmsStandIn getStandIn() {
      return _standIn;
   }

   public PolicyManager getPolicyManager() {
      return _policyManager;
   }

   public StorageManager getStorageManager() {
      return _storageManager;
   }

   public VasaProviderValidationManager getValidationManager() {
      return _standIn.getValidationManager();
   }

   public void addProviderListener(ProviderListener listener) {
      _standIn.addProviderListener(listener);
   }

   public void addVasaListener(VasaListener listener) {
      _standIn.addVasaListener(listener);
   }

   public void removeVasaListener(VasaListener listener) {
      _standIn.removeVasaListener(listener);
   }

   public String getLastSyncTimeUpdatedVp() {
      return _standIn.getLastSyncTimeUpdatedVp();
   }

   public String getUnregisteredVp() {
      return _standIn.getUnregisteredVp();
   }

   /** The namespace of the registered provider, or null. */
   public String getProviderNamespace(String providerId) {
      try {
         return _standIn.getProvider(providerId).getNamespace();
      } catch (ProviderNotFoundException e) {
         return null;
      }
   }

   /** The VASA version of the registered provider, or null. */
   public String getProviderVasaVersion(String providerId) {
      try {
         return _standIn.getProvider(providerId).getVasaVersion();
      } catch (ProviderNotFoundException e) {
         return null;
      }
   }
}
