/*
 * Answers profile lookups by passing each call straight to the profile store given at
 * construction, and holds no other state.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.ProfileStore;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * Resolves the capability profiles of the storage providers from the profile store.
 */
public class PBMProfileFactoryImpl implements PBMProfileFactory {
   private final ProfileStore _profileStore;

   public PBMProfileFactoryImpl(ProfileStore profileStore) {
      _profileStore = profileStore;
   }

   @Override
   public CapabilityBasedProfile getProfile(String uid) {
      // Whatever the store returns for the unique id is returned unchanged.
      return _profileStore.getCapabilityProfile(uid);
   }

   @Override
   public boolean isLegacyProfile(ProfileId profileId) {
      // Whether a profile is legacy is decided by the store alone.
      return _profileStore.isLegacy(profileId);
   }
}
