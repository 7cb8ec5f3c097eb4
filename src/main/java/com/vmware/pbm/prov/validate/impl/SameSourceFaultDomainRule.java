/*
 * Collects, for each replication profile spec in a batch, the fault domain its replication group
 * belongs to, as the "source" input of the inherited fault domain rule. getFaultDomains walks the
 * list in order and asks getSourceFaultDomain for one FaultDomains per spec. Specs that yield
 * nothing are dropped, so the result may be shorter than the input. A replication spec lacking its
 * group id or fault domain id aborts the whole call with ValidationException.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SameSourceFaultDomainRule extends AbstractFaultDomainRule {

   private Logger log = SPSLoggerFactory.getLogger(SameSourceFaultDomainRule.class);

   @Override
   protected String getName() {
      return "source";
   }

   @Override
   protected List<FaultDomains> getFaultDomains(List<ProfileSpec> profiles)
      throws ValidationException {
      // The capacity is only a hint: entries are appended in input order and null results are
      // skipped, so for three specs where only the second is replicated the result holds one
      // element.
      List<FaultDomains> faultDomains = new ArrayList<>(profiles.size());
      for (ProfileSpec profileSpec : profiles) {
         FaultDomains sourceFaultDomain = getSourceFaultDomain(profileSpec);
         if (sourceFaultDomain != null) {
            faultDomains.add(sourceFaultDomain);
         }
      }
      return faultDomains;
   }

   /**
    * Get FaultDomainId for the profile spec.
    */
   private FaultDomains getSourceFaultDomain(ProfileSpec profileSpec)
         throws ValidationException {
      // Null values, plain ProfileSpec values and a DefinedProfileSpec without a ReplicationSpec
      // all return null; only a replication spec with incomplete ids is an error.
      if (profileSpec != null && profileSpec instanceof DefinedProfileSpec) {
         DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
         ReplicationSpec replSpec = definedProfile.getReplicationSpec();

         if (replSpec == null) {
            // means this is not a Repication profile
            return null;
         }

         ReplicationGroupId sourceGroupId = replSpec.getReplicationGroupId();

         if (sourceGroupId == null) {
            String msg = "ReplicationGroupId missing in ReplicationSpec";
            log.error("{}. ProfileSpec: {}", msg, profileSpec);
            throw new ValidationException(msg);
         }

         // should always be present
         FaultDomainId sourceFaultDomainId = sourceGroupId.getFaultDomainId();

         if (sourceFaultDomainId == null) {
            String msg = "FaultDomainId missing in ReplicationSpec";
            log.error("{}. ProfileSpec: {}", msg, profileSpec);
            throw new ValidationException(msg);
         }

         return new FaultDomains(sourceFaultDomainId.getId());
      }

      return null;
   }

}
