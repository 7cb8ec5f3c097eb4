package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;

import java.util.List;

/**
 * The profile provider registry as the service itself uses it.
 */
public interface ProfileProviderRegistryService extends ProfileProviderRegistry {

   /**
    * The registered profile providers.
    */
   List<ProfileProviderInfo> fetchProviderInfo();
}
