/* Stand-in for the SMS ReplicationGroupFilter data object: the replication groups a query asks about. */
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public class ReplicationGroupFilter extends DataObject {
   private static final long serialVersionUID = 1L;

   private ReplicationGroupId[] groupId;

   public ReplicationGroupId[] getGroupId() {
      return groupId;
   }

   public void setGroupId(ReplicationGroupId[] groupId) {
      this.groupId = groupId;
   }
}
