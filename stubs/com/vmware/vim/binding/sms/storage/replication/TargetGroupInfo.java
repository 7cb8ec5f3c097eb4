/* Stand-in for the SMS replication TargetGroupInfo: a target group and its replication state. */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class TargetGroupInfo extends GroupInfo {
   private static final long serialVersionUID = 1L;

   private final String state;

   public TargetGroupInfo(ReplicationGroupId groupId, String state) {
      super(groupId);
      this.state = state;
   }

   /** A ReplicationState name. */
   public String getState() {
      return state;
   }
}
