/*
 * Resets the replica preference of the two VMC default storage profiles, regular and large, to the
 * RAID-1 mirroring value. patch looks up each profile through the constructor-supplied
 * PersistenceManager and passes it to updateStoragePolicy. That method rewrites the
 * replicaPreference capability, sets the generation id to 1 and persists the profile. It then
 * marks that profile's compliance results out of date through the injected ComplianceStore. Any
 * failure is wrapped in a PatchException, and a profile already written before the failure stays
 * written.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateVmcManagementProfileAction extends AbstractPatchAction
{
   /**
    * Supplied through the constructor, unlike complianceStore, which Spring injects after
    * construction, so patch needs injection to have run first.
    */
   private PersistenceManager persistenceManager;
   @Autowired
   private ComplianceStore complianceStore;

   private static final long GENERATION_ID_ONE = 1L;
   private static final String REPLICA_PREFERENCE = "replicaPreference";
   /**
    * New value for the replicaPreference property, stored as a plain string.
    */
   private static final String RAID_ONE ="RAID-1 (Mirroring) - Performance";

   public UpdateVmcManagementProfileAction(PatchVersion patchVersion, PersistenceManager pm)
   {
      super(patchVersion);
      persistenceManager = pm;
   }

   /**
    * Update replica preference of the VMC regular and VMC large profiles.
    */
   @Override
   public void patch() throws PatchException
   {
      // Catching Exception here turns checked profile faults and runtime errors alike into a
      // single PatchException.
      try {
         log.info("[UpdateVmcManagementProfileAction] Updating replica preference of storage profiles.");

         // The regular profile is updated and persisted first, so if the large profile fails
         // afterwards the regular change is not rolled back here.
         updateStoragePolicy(persistenceManager.getCapabilityBasedProfile(
                             DefaultProfileEnums.VMCREGULAR.profileId()));

         updateStoragePolicy(persistenceManager.getCapabilityBasedProfile(
                             DefaultProfileEnums.VMCLARGE.profileId()));

         printPatchInfo();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         throw new PatchException(e);
      }
   }

   /**
    * Sets the replica preference of the given profile to RAID-1, resets its generation id
    * and marks the compliance results of the profile as out of date.
    */
   private void updateStoragePolicy(VersionedObject<CapabilityBasedProfile> cbp)
      throws InvalidArgument, ProfileStorageFault
   {
      // A missing profile is skipped without error, so the patch still succeeds where one or both
      // VMC profiles do not exist.
      if (cbp == null || cbp.getValue() == null) {
         log.info("[updateStoragePolicy] Profile to update is not present, so returning.");
         return;
      }

      // Profiles without sub-profile constraints keep their capabilities, but still get the
      // generation id reset, are persisted and have their compliance marked out of date below.
      if (cbp.getValue().getConstraints() instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints spConstraints =
               (SubProfileCapabilityConstraints) cbp.getValue().getConstraints();

         for (SubProfileCapabilityConstraints.SubProfile subProfile : spConstraints.getSubProfiles()) {
            for (CapabilityInstance capInstance : subProfile.getCapability()) {
               // Every sub-profile is scanned and every matching capability is changed, not only
               // the first match.
               if (capInstance.getId().getId().equals(REPLICA_PREFERENCE)) {
                  // Only the first property of the first constraint is rewritten, where this
                  // capability's value is expected to be held.
                  capInstance.getConstraint()[0].getPropertyInstance()[0].setValue(RAID_ONE);
                  log.info("[updateStoragePolicy] Successfully updated replica preference to Raid-1.");
               }
            }
         }
      }
      cbp.getValue().setGenerationId(GENERATION_ID_ONE); // always set back to 1
      // The profile is persisted before its compliance results are changed.
      persistenceManager.update(cbp);

      // make sure only mark the compliance result impacted by this storage policy
      Collection<ComplianceResult> complianceResults =
         complianceStore.getNormalizedComplianceResultsFromKvByProfile(
            Arrays.asList(cbp.getValue().getProfileId().getUniqueId()));
      
      // The lookup is limited to this profile's unique id, so results tied to other policies keep
      // their status.
      log.debug("[updateStoragePolicy] Size of compliance results returned is {}",
                         complianceResults.size());
      // Each result gets status outOfDate and mismatch true, and all of them are then written back
      // in one call.
      complianceResults.forEach(result->{
                               result.setComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.name());
                               result.setMismatch(true);
      });
      complianceStore.updateComplianceResult(complianceResults);

      log.info("[updateStoragePolicy] Updated profile successfully to {}", cbp.getValue());
   }
}
