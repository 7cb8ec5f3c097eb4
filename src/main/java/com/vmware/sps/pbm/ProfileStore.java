/*
 * Lookup contract over stored profiles. It fetches one capability profile by unique id or several
 * profiles by ProfileId, lists all stored ids and the default profiles, and tells whether an id is
 * legacy.
 */
package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.List;
import java.util.Set;

public interface ProfileStore {
   CapabilityBasedProfile getCapabilityProfile(String uniqueId);

   List<Profile> getProfilesByIds(ProfileId[] ids);

   Set<String> getAllProfileIds();

   Set<DefaultCapabilityBasedProfile> getDefaultProfiles();

   public boolean isLegacy(ProfileId id);
}
