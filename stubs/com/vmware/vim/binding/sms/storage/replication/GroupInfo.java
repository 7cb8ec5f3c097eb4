/* Stand-in for the SMS replication GroupInfo data object: a replication group. */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public class GroupInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private final ReplicationGroupId groupId;

   public GroupInfo(ReplicationGroupId groupId) {
      this.groupId = groupId;
   }

   public ReplicationGroupId getGroupId() {
      return groupId;
   }
}
