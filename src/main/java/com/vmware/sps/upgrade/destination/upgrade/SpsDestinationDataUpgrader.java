package com.vmware.sps.upgrade.destination.upgrade;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.util.List;
import java.util.Map;

/**
 * Destination-side steps of the upgrade. Every method reports any failure as
 * DestinationDataException, so a caller can stop the upgrade on the first failing step.
 */
public interface SpsDestinationDataUpgrader {
   /**
    * Upgrades VC dump vendor provider information to kv.
    *
    * @param vasaProviderInfos
    * @throws DestinationDataException
    */
   void upgradeVasaProviders(Map<String, VasaProviderInfo> vasaProviderInfos) throws DestinationDataException;

   /**
    * Upgrades VC dump storage profiles to kv.
    *
    * @param profiles
    * @throws DestinationDataException
    */
   void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws DestinationDataException;

   /**
    * Upgrades VC dump storage profile association information to kv.
    *
    * @param associations
    * @throws DestinationDataException
    */
   void upgradeAssociations(List<EntityAssociationData> associations) throws DestinationDataException;

   /**
    * Upgrades VC dump storage profile compliance information to kv.
    *
    * @param rollupComplianceResults
    * @throws DestinationDataException
    */
   void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupComplianceResults) throws DestinationDataException;

   /**
    * Upgrades VC dump datastore compute compliance information to kv.
    *
    * @param datastoreQsIdList
    * @throws DestinationDataException
    */
   void upgradeAllDatastoreIdsForComputeCompliance(List<String> datastoreQsIdList) throws DestinationDataException;

   /**
    * Upgrades IO Filter policies.
    *
    * @throws DestinationDataException
    */
   void upgradeIoFilterPolicies() throws DestinationDataException;

   /**
    * Upgrades out of date compliance.
    *
    * @throws DestinationDataException
    */
   void upgradeOutOfDateCompliance() throws DestinationDataException;

   /**
    * Upgrades VP category. Removes host-based vSAN VPs
    * and their data
    *
    * @throws DestinationDataException
    */
   void removeHostBasedVsanVpsAndPopulateCategory() throws DestinationDataException;
}
