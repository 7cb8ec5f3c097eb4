/* Stand-in for the SMS replication GroupOperationResult data object: the outcome for one group. */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;

public class GroupOperationResult extends DataObject {
   private static final long serialVersionUID = 1L;

   private final ReplicationGroupId groupId;
   private final MethodFault[] error;

   public GroupOperationResult(ReplicationGroupId groupId, MethodFault[] error) {
      this.groupId = groupId;
      this.error = error;
   }

   public ReplicationGroupId getGroupId() {
      return groupId;
   }

   public MethodFault[] getError() {
      return error;
   }
}
