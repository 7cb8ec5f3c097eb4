package com.vmware.vim.binding.pbm.association;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object where the association providers are registered.
 */
public interface AssociationProviderRegistry extends ManagedObject {
}
