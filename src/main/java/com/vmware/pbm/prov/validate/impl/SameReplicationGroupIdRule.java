/*
 * Requires every defined profile spec that has a replication spec to name the same fault domain id
 * and device group id as the first such spec. Unlike the other replication rules, it does not
 * consult the context's replication sub-profiles, so every spec with a replication spec is
 * compared. Any exception other than ValidationException is rewrapped with this rule's own
 * message.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Validates the replication group Id of the profile specs.
 *
 * Should have same replication group Id for all components of a VM.
 *
 *
 */
public class SameReplicationGroupIdRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(SameReplicationGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {

	  // The group id of the first spec that has a replication spec becomes the reference for all
	  // later specs. If no spec has one, this stays null and the rule passes.
	  ReplicationGroupId foundRgId = null;
      String msg = "All vmdks of a VM should have the same replication group";

      try {
         PolicyAssociation[] policyAssociations = context.getEntityAssociations().getPolicyAssociations();
         // get the replication group Id of first found vmdk & compare rest of them
         for (PolicyAssociation policy : policyAssociations) {
            ProfileSpec profileSpec = policy.getPolicySpec();
            if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedProfile =
                                     (DefinedProfileSpec) profileSpec;
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();
               if (replSpec != null) {
                  // Both parts are compared as strings. For example, reference "fd1"/"dg1" against
                  // "fd1"/"dg2" fails on the device group id. A later spec whose group id or parts
                  // are null is reported through the generic catch below.
                  ReplicationGroupId vmdkReplicationGroupId = replSpec.getReplicationGroupId();
                  // store it
                  if (foundRgId == null) {
                     // If this group id is null, foundRgId stays null and the next spec with a
                     // replication spec becomes the reference instead.
                     foundRgId = vmdkReplicationGroupId;
                  } else {
                  // compare it
                     if (!vmdkReplicationGroupId.getFaultDomainId().getId()
                        .equals(foundRgId.getFaultDomainId().getId()) ||
                        !vmdkReplicationGroupId.getDeviceGroupId().getId()
                        .equals(foundRgId.getDeviceGroupId().getId())) {
                        log.error(msg);
                        throw new ValidationException(msg);
                     }
                  }
               }
            }
         }
      } catch (ValidationException ve) {
         throw ve;
      } catch (Exception e) {
         log.error("Internal error when validating profile associations", e);
         // Throws with the rule's mismatch message rather than the internal-error text, which is
         // only logged.
         throw new ValidationException(msg, e);
      }
   }
}
