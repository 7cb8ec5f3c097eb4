/*
 * Base for replication validators. shouldValidate checks the context's preconditions and enables
 * validation only when the context holds at least one applicable replication sub-profile, or when
 * some DefinedProfileSpec carries a replication spec. Subclasses use getDeviceGroupId to read the
 * device group id from a spec's replication spec. They use hasReplicationRules to ask, through the
 * context's profile-and-hub key, whether one association has a replication sub-profile.
 */
package com.vmware.pbm.prov.validate.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Base class for all validators dealing with replication.
 *
 */
public abstract class AbstractReplicationRule implements PreProvisionValidator {

   /**
    * Guava's checkArgument throws IllegalArgumentException when the context, its entity
    * associations or its sub-profile map is null, before the lookups below dereference them.
    */
   @Override
   public boolean shouldValidate(ValidationContext context) {

      Preconditions.checkArgument(context != null);
      Preconditions.checkArgument(context.getEntityAssociations() != null);
      Preconditions.checkArgument(context.getApplicableReplicationSubProfileMap() != null);

      // Validation is skipped only when both sources are absent; either one alone is enough to run
      // it.
      if (!hasReplSubProfile(context) && !hasReplSpec(context)) {
         log.debug("No replication policies applicable. So skipping validation.");
         return false;
      }

      log.debug("Will be validating for {}", getClass().getSimpleName());
      return true;
   }

   private boolean hasReplSubProfile(ValidationContext context) {
      Map<String, SubProfile> replicationSubProfiles =
            context.getApplicableReplicationSubProfileMap();
      return !replicationSubProfiles.isEmpty();
   }

   /**
    * Returns at the first DefinedProfileSpec with a non-null replication spec; specs of any other
    * type are passed over.
    */
   private boolean hasReplSpec(ValidationContext context) {
      for (PolicyAssociation pa : context.getEntityAssociations().getPolicyAssociations()) {

         ProfileSpec profileSpec = pa.getPolicySpec();

         if (profileSpec instanceof DefinedProfileSpec) {
            if (((DefinedProfileSpec) profileSpec).getReplicationSpec() != null) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns null when the spec has no replication spec, so callers can read null as "no
    * replication group requested". When a replication spec is present but lacks its group id or
    * device group id, it throws instead.
    */
   protected DeviceGroupId getDeviceGroupId(DefinedProfileSpec profileSpec)
         throws ValidationException {
      String profileId = profileSpec.getProfileId();
      ReplicationSpec replSpec = profileSpec.getReplicationSpec();

      if (replSpec != null) {
         ReplicationGroupId groupId = replSpec.getReplicationGroupId();
         if (groupId == null) {
            String err = "Replication group id is null in profile " + profileId;
            log.error(err);
            throw new ValidationException(err);
         }
         DeviceGroupId deviceGroupId = groupId.getDeviceGroupId();
         if (deviceGroupId == null) {
            String err = "Device Group id is null in profile " + profileId;
            log.error(err);
            throw new ValidationException(err);
         }
         return deviceGroupId;
      }

      return null;
   }

   /**
    * Uses the same profile-id#hub-id key that fills the context map, so a sub-profile stored for
    * the same profile under a different hub does not count.
    */
   protected boolean hasReplicationRules(PolicyAssociation pa,
         ValidationContext context) {

      String key = ValidationContext.getProfileIdHubIdKey(pa);
      SubProfile replSubProfile =
            context.getApplicableReplicationSubProfile(key);
      return (replSubProfile != null);
   }

   private Logger log = SPSLoggerFactory.getLogger(getClass());
}
