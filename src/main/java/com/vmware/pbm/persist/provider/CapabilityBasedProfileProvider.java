package com.vmware.pbm.persist.provider;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

/**
 * Key-value provider of capability based profiles, with lookups by category and by name.
 */
public interface CapabilityBasedProfileProvider extends KvProvider {

   /**
    * Profiles of the given category, limited to the given resource type unless it is null.
    */
   List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
         ResourceType resourceType, String profileCategory);

   /**
    * The profile with the given name, or null.
    */
   VersionedObject<CapabilityBasedProfile> getProfileByProfileName(String profileName);
}
