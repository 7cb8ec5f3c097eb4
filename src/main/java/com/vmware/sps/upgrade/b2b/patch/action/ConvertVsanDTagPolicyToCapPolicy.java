/*
 * Converts requirement policies that match vSANDirect by tag into capability-based rules. It reads
 * every capability-based profile from the persistence manager, rewrites matching capability
 * instances and sub-profile names in place on each profile value, refreshes secondary keys and the
 * update time of each changed profile, then writes all changed profiles in one update call.
 * Profiles that do not match are left untouched and are not written back.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Converts vSANDirect tag based policies to Capability profile policies.
 *
 */
public class ConvertVsanDTagPolicyToCapPolicy extends AbstractPatchAction {


   private static final String VSAND_TAG_POLICY_CATEGORY = "vSANDirectStorage";

   private static final String VSAND_POLICY_PROPVALUE = "vSANDirect";

   private static final String VSAND_POLICY_ID_PROPID = "vSANDirectType";

   private static final String VSAND_POLICY_SP_NAME = "vSANDirectrules";

   private PersistenceManager persistenceManager;

   public ConvertVsanDTagPolicyToCapPolicy(PatchVersion patchVersion,
                                           PersistenceManager persistenceManager) {
      super(patchVersion);
      this.persistenceManager = persistenceManager;
   }

   @Override
   public void patch() throws PatchException {
      // Any failure, including a ClassCastException from the DiscreteSet cast below, is logged and
      // rethrown as PatchException, so printPatchInfo runs only after a clean conversion.
      try {
         log.info("[ConvertvSANTagBasedPolicyToCBP] Converting vsanD tag based policy to Capability Policy.");
         convertVsanDPolicy();

         printPatchInfo();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         throw new PatchException(e);
      }
   }

   private void convertVsanDPolicy() {
      // Gathers only changed profiles so that the store is written once, in a single batch.
      List<VersionedObject<? extends Serializable>> profileToUpdate = new ArrayList<>();
      for (VersionedObject<CapabilityBasedProfile> cbpVo :
              persistenceManager.getAllCapabilityBasedProfiles()) {
         // Compares the stored category string with the enum's text; profiles of any other
         // category are skipped.
         if (CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString().equals(
                 cbpVo.getValue().getProfileCategory())) {
            if (cbpVo.getValue().getConstraints() instanceof SubProfileCapabilityConstraints) {
               SubProfileCapabilityConstraints spCapConsts =
                       (SubProfileCapabilityConstraints) cbpVo.getValue().getConstraints();
               // Set when any capability in any sub-profile of this profile matches; it decides
               // whether the profile is saved.
               boolean isVsanDProfile = false;
               for (SubProfileCapabilityConstraints.SubProfile sp : spCapConsts.getSubProfiles()) {
                  for (CapabilityInstance capInst : sp.getCapability()) {
                     // Null entries are skipped; only capabilities in a tag namespace whose id
                     // equals VSAND_TAG_POLICY_CATEGORY are inspected further.
                     if (null != capInst && Namespace.isTagNamespace(capInst.getId().getNamespace())) {
                        if (capInst.getId().getId().equals(VSAND_TAG_POLICY_CATEGORY)) {
                           // Reads only the first constraint's first property and assumes its
                           // value is a DiscreteSet.
                           Object[] values =
                                   ((DiscreteSet) capInst.getConstraint()[0].getPropertyInstance()[0].getValue()).getValues();
                           // Matches only when the set holds exactly one String equal to
                           // VSAND_POLICY_PROPVALUE; a set such as {"vSANDirect", "other"} is left
                           // as a tag rule.
                           if (values.length == 1 && values[0] instanceof String) {
                              if (((String) values[0]).equals(VSAND_POLICY_PROPVALUE)) {
                                 isVsanDProfile = true;
                                 // Replaces the id and constraints on the same instance the
                                 // profile value holds, so the rewrite is carried by cbpVo without
                                 // copying.
                                 capInst.setId(new CapabilityMetadata.UniqueId(VSAND_POLICY_PROPVALUE,
                                                                               VSAND_POLICY_ID_PROPID));
                                 ConstraintInstance constraint = new ConstraintInstance(
                                         new PropertyInstance[]{new PropertyInstance(VSAND_POLICY_ID_PROPID,
                                                                                     null, VSAND_POLICY_PROPVALUE)}
                                 );
                                 capInst.setConstraint(new ConstraintInstance[]{constraint});
                                 // Renames the sub-profile that contains the matching capability.
                                 sp.setName(VSAND_POLICY_SP_NAME);
                              }
                           }
                        }
                     }
                  }
               }
               if (isVsanDProfile) {
                  // Secondary keys are recomputed from the rewritten profile value, so this must
                  // come after the in-place changes above.
                  cbpVo.setSecondaryKeys(PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER.apply(
                          cbpVo.getValue()));
                  cbpVo.getValue().setLastUpdatedTime(Calendar.getInstance());
                  profileToUpdate.add(cbpVo);
               }
            }
         }
      }
      // When no profile matched, only a log line is written and update is not called.
      if (CollectionUtils.isEmpty(profileToUpdate)) {
         log.info("No vsanD profile is present to convert to capability based policy");
      } else {
         log.info("[convertVsanDPolicy] Updating {} tagbased profiles to capability profiles", profileToUpdate.size());
         persistenceManager.update(profileToUpdate);
      }
   }
}
