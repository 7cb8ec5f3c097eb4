/*
 * Checks each defined profile spec against whether its association has replication rules. A
 * replicating policy must carry a complete replication group id, and a non-replicating policy must
 * carry none. Associations whose spec is not a DefinedProfileSpec are skipped. The first failing
 * association ends the loop with a ValidationException. Unlike the other replication rules here,
 * this validate does not wrap other exceptions.
 */
package com.vmware.pbm.prov.validate.impl;

import com.google.common.base.Strings;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Validates the replication spec of the profiles.
 *
 * Check if Replication policy has fault domain and device group information and
 * non-replication policy should not have replication group id information.
 */
public class ReplicationPolicyAndGroupIdRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(ReplicationPolicyAndGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      PolicyAssociation[] policyAssocs = context.getEntityAssociations().getPolicyAssociations();

      for (PolicyAssociation pa : policyAssocs) {
         boolean policyHasReplication = hasReplicationRules(pa, context);
         ProfileSpec profileSpec = pa.getPolicySpec();

         if (profileSpec instanceof DefinedProfileSpec) {
            DefinedProfileSpec definedProfile =
                                 (DefinedProfileSpec) profileSpec;
            String profileId = definedProfile.getProfileId();
            if (policyHasReplication) {
               // replication group id must be fully specified
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();

               // The checks run left to right, so each getter is called only after its parent is
               // known to be non-null. Guava's Strings.isNullOrEmpty treats empty ids as missing.
               // Example: device group id "dg1" with fault domain id "" fails.
               if (replSpec == null || replSpec.getReplicationGroupId() == null ||
                   replSpec.getReplicationGroupId().getDeviceGroupId() == null ||
                   replSpec.getReplicationGroupId().getFaultDomainId() == null ||
                   Strings.isNullOrEmpty(replSpec.getReplicationGroupId().getDeviceGroupId().getId()) ||
                   Strings.isNullOrEmpty(replSpec.getReplicationGroupId().getFaultDomainId().getId())) {
                  String msg = "Missing or empty replication spec information in policy";
                  log.error("Failed validation for PolicyAssociation: {} due to {}", pa, msg);
                  throw new ValidationException(msg);
               }
            } else {
               // policy has no replication rules
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();
               // A replication spec with no group id is accepted; only a present replication group
               // id makes a non-replicating policy fail.
               if (replSpec != null && replSpec.getReplicationGroupId() != null) {
                  String msg = "Replication group id should not be specified for a non-replication policy " + profileId;
                  log.error("Failed validation for PolicyAssociation: {} due to {}", pa, msg);
                  throw new ValidationException(msg);
               }
            }
         }
      }
   }
}
