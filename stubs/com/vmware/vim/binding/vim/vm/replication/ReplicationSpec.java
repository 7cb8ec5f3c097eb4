/* Stand-in for the vim ReplicationSpec data object: the replication settings of a VM or disk. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public class ReplicationSpec extends DataObject {
   private static final long serialVersionUID = 1L;

   private ReplicationGroupId replicationGroupId;

   public ReplicationSpec() {
   }

   public ReplicationSpec(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }

   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }
}
