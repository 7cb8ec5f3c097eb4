/*
 * Rejects a set of policy associations in which one replicating association uses the auto
 * replication group device id and another uses a different device group id. Only associations with
 * a replication sub-profile in the context are checked. Unlike the reconfigure variant, this rule
 * keeps the base shouldValidate and applies to any operation.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.util.Constants;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Validates the replication group Id of the profile specs.
 *
 * Can have either auto replication group id or static device group id but not both.
 */
public class AutoReplicationGroupIdRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(AutoReplicationGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {

      try {

         PolicyAssociation[] policyAssocs = context.getEntityAssociations().getPolicyAssociations();

         boolean hasAutoRGId = false, hasStaticRGId = false;
         String msg = "Virtual machine configured with both auto and static replication group id";

         for (PolicyAssociation pa : policyAssocs) {
            if (!hasReplicationRules(pa, context)) {
               continue;
            }

            ProfileSpec profileSpec = pa.getPolicySpec();

            if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedProfile =
                                     (DefinedProfileSpec) profileSpec;
               String profileId = definedProfile.getProfileId();
               DeviceGroupId deviceGroupId = getDeviceGroupId(definedProfile);
               // A null device group id, meaning no replication spec, matches neither branch and
               // is ignored.
               if (deviceGroupId != null && Constants.AUTO_RG_DEVICE_GROUP_ID.equals(deviceGroupId.getId())) {
                  hasAutoRGId = true;
                  log.debug("Found auto replication group id in {}", profileId);
                  // The conflict is checked right after the flag is set, so the failure comes at
                  // the first conflicting association: auto after static here, static after auto
                  // in the branch below.
                  if (hasStaticRGId) {
                     log.error(msg);
                     throw new ValidationException(msg);
                  }
               } else if (deviceGroupId != null) {
                  hasStaticRGId = true;
                  log.debug("Found defined replication group id {} in profile {}",
                        deviceGroupId.getId(), profileId);
                  if (hasAutoRGId) {
                     log.error(msg);
                     throw new ValidationException(msg);
                  }
               }
            }
         }

      } catch (ValidationException ve) {
         // Rethrown unchanged so the conflict message reaches the caller.
         throw ve;
      } catch (Exception e) {
         // Other runtime failures while walking the associations are reported with this generic
         // message and the cause attached.
         String msg = "Internal error when validating profile associations";
         log.error(msg, e);
         throw new ValidationException(msg, e);
      }
   }
}
