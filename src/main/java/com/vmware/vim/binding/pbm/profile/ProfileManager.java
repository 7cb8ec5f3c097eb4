package com.vmware.vim.binding.pbm.profile;

/**
 * Managed object that creates, queries and associates storage profiles.
 */
public interface ProfileManager {
}
