/* Stand-in for the SMS replication QueryReplicationGroupSuccessResult: the info of a group found. */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class QueryReplicationGroupSuccessResult extends GroupOperationResult {
   private static final long serialVersionUID = 1L;

   private final GroupInfo rgInfo;

   public QueryReplicationGroupSuccessResult(ReplicationGroupId groupId, GroupInfo rgInfo) {
      super(groupId, null);
      this.rgInfo = rgInfo;
   }

   public GroupInfo getRgInfo() {
      return rgInfo;
   }
}
