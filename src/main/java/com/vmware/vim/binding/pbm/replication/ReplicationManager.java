package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object that answers the replication groups of entities.
 */
public interface ReplicationManager extends ManagedObject {
}
