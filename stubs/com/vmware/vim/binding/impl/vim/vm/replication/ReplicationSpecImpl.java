/* Stand-in for the vim ReplicationSpec data object implementation. */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class ReplicationSpecImpl extends ReplicationSpec {
   private static final long serialVersionUID = 1L;

   public ReplicationSpecImpl(ReplicationGroupId replicationGroupId) {
      super(replicationGroupId);
   }
}
