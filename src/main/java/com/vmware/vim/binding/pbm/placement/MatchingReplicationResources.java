package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

/**
 * The replication groups of a hub that satisfy the replication rules of a profile.
 */
public class MatchingReplicationResources extends MatchingResources {
   private static final long serialVersionUID = 1L;

   /**
    * Stored and returned as given, without a copy, so later changes to the array show through this
    * object.
    */
   private ReplicationGroupId[] replicationGroup;

   public ReplicationGroupId[] getReplicationGroup() {
      return replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupId[] replicationGroup) {
      this.replicationGroup = replicationGroup;
   }
}
