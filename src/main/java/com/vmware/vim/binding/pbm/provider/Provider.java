package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Managed object of a provider registered with PBM (profile, compliance, placement hub finder or
 * association provider).
 */
public interface Provider extends ManagedObject {
}
