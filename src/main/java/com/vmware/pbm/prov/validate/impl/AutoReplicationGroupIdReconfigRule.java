/*
 * Checks, for reconfigure operations only, that the replicating associations either all use the
 * auto replication group device id or all use other ids. shouldValidate adds the operation check
 * on top of the base replication check. validate walks the associations that have replication
 * sub-profiles and sets one flag for auto ids and one for other ids. It fails as soon as both
 * flags are set. Unexpected exceptions become ValidationException with the cause kept.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.util.Constants;
import com.vmware.vim.binding.pbm.profile.EntityAssociations;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Validates the replication spec of the profiles.
 *
 * All profiles spec's in a Reconfigure operation should either have undefined rep group id
 * or not.
 */
public class AutoReplicationGroupIdReconfigRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(AutoReplicationGroupIdReconfigRule.class);

   @Override
   public boolean shouldValidate(ValidationContext context) {
      if (!super.shouldValidate(context)) {
         return false;
      }

      String op = context.getEntityAssociations().getOperation();

      log.debug("Will run if op is reconfigure. Op: {}", op);
      // Compares the operation string with the enum constant's name, so a null operation gives
      // false rather than an exception.
      return EntityAssociations.Operation.RECONFIGURE.name().equals(op);
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {

      try {

         PolicyAssociation[] policyAssocs = context.getEntityAssociations().getPolicyAssociations();

         String msg = "All replicating components of a VM should be reconfigured with auto-rg id";
         boolean hasAutoRgId = false, hasStaticRgId = false;
         // Fails once both an auto and a static id have been seen, in either order. Associations
         // without replication rules are skipped.
         for (PolicyAssociation pa : policyAssocs) {
            if (!hasReplicationRules(pa, context)) {
               continue;
            }

            ProfileSpec profileSpec = pa.getPolicySpec();

            if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedProfile =
                                     (DefinedProfileSpec) profileSpec;
               // A spec with no replication spec yields null and sets neither flag, so it cannot
               // cause a failure. A replication spec missing its group or device group id throws
               // here.
               DeviceGroupId deviceGroupId = getDeviceGroupId(definedProfile);
               if (deviceGroupId != null) {
                  // Example: an auto id followed by "dg1" sets hasAutoRgId, then hasStaticRgId,
                  // and throws at the second association. Two static ids "dg1" and "dg2" set only
                  // hasStaticRgId and pass, because this rule does not compare static ids with
                  // each other.
                  if (Constants.AUTO_RG_DEVICE_GROUP_ID.equals(deviceGroupId.getId())) {
                     hasAutoRgId = true;
                  } else {
                     hasStaticRgId = true;
                  }
                  if (hasAutoRgId && hasStaticRgId) {
                     log.error(msg);
                     throw new ValidationException(msg);
                  }
               }
            }
         }

      } catch (ValidationException ve) {
         // Rethrown as is so the specific message is not replaced by the generic internal-error
         // message below.
         throw ve;
      } catch (Exception e) {
         String msg = "Internal error when validating profile associations";
         log.error(msg, e);
         throw new ValidationException(msg, e);
      }
   }
}
