package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object where the profile providers are registered.
 */
public interface ProfileProviderRegistry extends ManagedObject {
}
