/*
 * Holds one entity's answer to a replication-group query as three independent mutable fields,
 * filled through the setters after construction with no arguments.
 */
package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * The replication group of one entity, or the fault met while finding it.
 */
public class QueryReplicationGroupResult extends DataObject {
   private static final long serialVersionUID = 1L;

   private ServerObjectRef object;
   private ReplicationGroupId replicationGroupId;
   /**
    * Nothing here ties this to replicationGroupId, so both, either or neither of them may be set
    * on a result.
    */
   private MethodFault fault;

   public ServerObjectRef getObject() {
      return object;
   }

   public void setObject(ServerObjectRef object) {
      this.object = object;
   }

   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }

   public void setReplicationGroupId(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }
}
