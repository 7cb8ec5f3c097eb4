/* Stand-in for the SMS replication states of a replication group. */
package com.vmware.vim.binding.sms.storage.replication;

public enum ReplicationState {
   SOURCE,
   TARGET,
   FAILEDOVER,
   INTEST,
   REMOTE_FAILEDOVER
}
