package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.IoFilterManager.SpbmIoFilterInfo;

/**
 * Tells VC of the IO filter rules of a profile when they change.
 */
public interface VCNotificationService {

   /**
    * Sends the IO filter rules of the updated constraints when they differ from the original ones.
    */
   void updateIOFilterPolicyChange(ProfileId profileId, CapabilityConstraints origConstraints,
         CapabilityConstraints updatedConstraints);

   /**
    * Sends the given IO filter rules of the profile.
    */
   void updateIOFilterPolicyChange(ProfileId profileId, SpbmIoFilterInfo[] spbmIoFilterInfos);
}
