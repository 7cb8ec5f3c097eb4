package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object that creates, queries and associates storage profiles.
 */
public interface ProfileManager extends ManagedObject {
}
