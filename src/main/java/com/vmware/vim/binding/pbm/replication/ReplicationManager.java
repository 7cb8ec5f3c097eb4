package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that answers the replication groups of entities.
 */
public interface ReplicationManager extends ManagedObject {
   /** One result per entity: its replication group or the fault met while finding it. */
   void queryReplicationGroups(ServerObjectRef[] entities,
         Future<QueryReplicationGroupResult[]> result);
}
