/* Stand-in for the SMS replication SourceGroupInfo: a source group and the targets it replicates to. */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public class SourceGroupInfo extends GroupInfo {
   private static final long serialVersionUID = 1L;

   /** One target of a source group. */
   public static class ReplicationTargetInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private final ReplicationGroupId targetGroupId;

      public ReplicationTargetInfo(ReplicationGroupId targetGroupId) {
         this.targetGroupId = targetGroupId;
      }

      public ReplicationGroupId getTargetGroupId() {
         return targetGroupId;
      }
   }

   private final ReplicationTargetInfo[] replica;

   public SourceGroupInfo(ReplicationGroupId groupId, ReplicationTargetInfo[] replica) {
      super(groupId);
      this.replica = replica;
   }

   public ReplicationTargetInfo[] getReplica() {
      return replica;
   }
}
