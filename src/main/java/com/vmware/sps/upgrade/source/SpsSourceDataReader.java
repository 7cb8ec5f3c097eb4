/*
 * The upgrade's source side is read through these calls: registered providers, profiles, each
 * profile's associations, rollup compliance results and datastore ids for compute compliance.
 * Every query except initialize can fail with SourceDataException.
 */
package com.vmware.sps.upgrade.source;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.util.List;
import java.util.Map;

/**
 * Reads the data exported by the source version of an upgrade.
 */
public interface SpsSourceDataReader {

   /**
    * Takes the upgrade parameters; it is the only call that declares no SourceDataException.
    */
   void initialize(UpgradeParameters params);

   Map<String, VasaProviderInfo> getAllVasaProviders() throws SourceDataException;

   List<CapabilityBasedProfile> getAllProfiles() throws SourceDataException;

   /**
    * Associations are asked for one profile at a time, by the ProfileId of a profile such as one
    * returned by getAllProfiles.
    */
   List<EntityAssociationData> getAssociations(ProfileId profileId) throws SourceDataException;

   List<RollupComplianceResult> getAllRollupComplianceResults() throws SourceDataException;

   List<String> getAllDatastoreIdsForComputeCompliance() throws SourceDataException;
}
