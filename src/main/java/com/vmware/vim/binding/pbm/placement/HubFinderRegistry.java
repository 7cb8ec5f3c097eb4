package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object where the placement hub finders are registered.
 */
public interface HubFinderRegistry extends ManagedObject {
}
