/* Stand-in for the storage-common operation-context kinds of a submitted task. */
package com.vmware.vim.storage.common.task.opctx;

public enum TaskSubmitType {
   CHILD, SCHEDULED, POLLER
}
