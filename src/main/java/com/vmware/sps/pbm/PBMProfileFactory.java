/*
 * Looks up capability-based profiles by uid and tells whether a profile id is legacy.
 */
package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public interface PBMProfileFactory {
   
   CapabilityBasedProfile getProfile(String uid);
   
   boolean isLegacyProfile(ProfileId profileId);

}
