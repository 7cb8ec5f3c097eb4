/* Stand-in for the SMS StorageManager managed object: the storage view of the providers SMS knows. */
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface StorageManager extends ManagedObject {
   /** One result per group of the filter, in its order. */
   void queryReplicationGroupInfo(ReplicationGroupFilter rgFilter,
         Future<GroupOperationResult[]> result);
}
