package com.vmware.spbm.domain.vp;

import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Vendor provider of the internal IO filter (VAIO) data services. IO filters run on the hosts, so
 * their rules leave every datastore compatible.
 */
public class VAIO15Provider extends VendorProvider {

   /**
    * Shared instance. The constructor is protected so VAIO30Provider can extend this class.
    */
   protected static VAIO15Provider instance = new VAIO15Provider();

   protected VAIO15Provider() {
   }

   @Override
   public List<CompatibilityResult> getCompatibilityResults(ProfileProcessor profileProcessor,
         PolicyBlob blob, List<PlacementHubSubject> hubSubjects) {
      // One compatible result per hub, in hub order, whatever rules the blob holds. No hubs gives
      // an empty list.
      List<CompatibilityResult> results = new ArrayList<>();
      for (PlacementHubSubject subject : hubSubjects) {
         results.add(CompatibilityResultUtil.newCompatResultWithHub(subject.getHub()));
      }
      return results;
   }

   /**
    * Compliance of IO filter rules is not computed here: an empty set, as for the VASA 2.0 rules.
    */
   @Override
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor, PolicyBlob blob,
         Set<EntitySubject> entities) {
      return new HashSet<>();
   }

   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor, PolicyBlob policyBlob, Set<EntitySubject> entities) {
      // Replication groups cannot be queried through IO filter rules; this always throws.
      throw new NotSupported();
   }

   @Override
   public void postPolicyReconfigureNotify(ProfileProcessor profileProcessor,
         ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      // nothing to tell IO filters
   }
}
