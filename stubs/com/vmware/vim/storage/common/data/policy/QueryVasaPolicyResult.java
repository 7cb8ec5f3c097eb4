/* Stand-in for the storage-common VASA policy query result: the replication group of an object. */
package com.vmware.vim.storage.common.data.policy;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.MethodFault;

public class QueryVasaPolicyResult {
   private final ServerObjectRef object;
   private final ReplicationGroupId replicationGroupId;
   private final MethodFault fault;

   public QueryVasaPolicyResult(ServerObjectRef object, ReplicationGroupId replicationGroupId,
         MethodFault fault) {
      this.object = object;
      this.replicationGroupId = replicationGroupId;
      this.fault = fault;
   }

   public ServerObjectRef getObject() {
      return object;
   }

   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }

   public MethodFault getFault() {
      return fault;
   }
}
