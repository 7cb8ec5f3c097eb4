package com.vmware.vim.binding.pbm.auth;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object where clients log in to the service and out of it.
 */
public interface SessionManager extends ManagedObject {
}
