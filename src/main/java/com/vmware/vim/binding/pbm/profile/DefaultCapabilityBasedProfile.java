package com.vmware.vim.binding.pbm.profile;

/**
 * A capability based profile that a storage provider reports as the default of its storage.
 */
public class DefaultCapabilityBasedProfile extends CapabilityBasedProfile {
   /**
    * Adds no fields; only its type marks the profile as a provider default.
    */
   private static final long serialVersionUID = 1L;
}
