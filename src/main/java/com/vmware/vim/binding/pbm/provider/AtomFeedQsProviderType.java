package com.vmware.vim.binding.pbm.provider;

/**
 * The kinds of query service providers (Atom feeds) the service instance names.
 */
public enum AtomFeedQsProviderType {
   /**
    * Adding or reordering constants changes the ordinal() of the ones that follow.
    */
   ASSOCIATION, COMPLIANCE, CAPABILITY_METADATA, REQUIREMENTS_PROFILE, CAPABILITY_PROFILE
}
