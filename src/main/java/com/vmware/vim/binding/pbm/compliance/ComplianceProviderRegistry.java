package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object where the compliance providers are registered.
 */
public interface ComplianceProviderRegistry extends ManagedObject {
}
