package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.storage.common.data.ComplianceSubject;

/**
 * Storage-side operations used by PBM: compliance queries, profile content, resource associations,
 * space statistics and VASA provider tracking.
 */
public interface StorageService {
   
   /**
    * When skipRecompute is true the caller asks for results without a fresh compliance
    * computation.
    */
   ComplianceResult[] queryComplianceResult(String profileId,
         ComplianceSubject[] complianceSubjects, boolean skipRecompute) throws PBMFault;
   
   String fetchContent(CapabilityBasedProfile profile, ReplicationSpec spec,
         KeyValue[] resourceTypeIds) throws PBMFault;
   
   
   ResourceAssociation[] queryCapabilityProfileForResource(String[] entityIds)
         throws PBMFault;
   
   
   DatastoreSpaceStatistics[] spaceStatsForStorageContainer(String datastoreId,
         String[] profileIds) throws PBMFault;
   
   

   /**
    * Add a vasaListener. All notifications will be sent to all listeners registered.
    */
   void addVasaListener(VasaListener vasaListener);

   /**
    * Remove a vasaListener
    */
   void removeVasaListener(VasaListener vasaListener);

   PolicyManager getPolicyManager();

   StorageManager getStorageManager();


   VasaProviderValidationManager getValidationManager();
   
   /**
    * Registers a listener for provider events, separate from the VASA notification listeners
    * above.
    */
   void addProviderListener(ProviderListener vasaListener);
   
  
   
   /**
    * Get the last sync time for a VP upsert operation
    */
   String getLastSyncTimeUpdatedVp();

   /**
    * Get the unregistered VP
    */
   String getUnregisteredVp();

   /**
    * Get provider namespace for a given provider Id
    */
   String getProviderNamespace(String uid);

   /**
    * Get VASA version for a given provider Id
    */
   String getProviderVasaVersion(String uid);
   
   
}
