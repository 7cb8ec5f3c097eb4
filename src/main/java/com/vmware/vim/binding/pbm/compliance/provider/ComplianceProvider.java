package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.provider.Provider;

/**
 * Managed object of a compliance provider.
 */
public interface ComplianceProvider extends Provider {
}
