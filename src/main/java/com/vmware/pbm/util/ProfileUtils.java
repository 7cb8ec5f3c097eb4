/*
 * Converts binding capability constraints into domain subprofiles with a caller-supplied mapper,
 * and detects host-local vSAN rules in domain profiles.
 */
package com.vmware.pbm.util;

import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.PropertyInstance;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.CommonConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dozer.Mapper;

/**
 * Various utility methods for profiles.
 */
public class ProfileUtils {

   public static List<SubProfile> getSubProfiles(
         CapabilityConstraints constraints,
         Mapper mapper) {
      // The default is an immutable empty list; it is returned for null or non-subprofile
      // constraints and for a null or empty subprofile array.
      List<SubProfile> subProfiles = Collections.emptyList();
      if (constraints instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints subProfileCapConstraints =
               (SubProfileCapabilityConstraints)constraints;
         if (subProfileCapConstraints.getSubProfiles() != null
               && subProfileCapConstraints.getSubProfiles().length > 0) {
            subProfiles = new ArrayList<SubProfile>(
                  subProfileCapConstraints.getSubProfiles().length);
            for (SubProfileCapabilityConstraints.SubProfile subProfile :
                  subProfileCapConstraints.getSubProfiles()) {
               // Each binding subprofile is mapped in array order, so the result's indices match
               // the source array.
               subProfiles.add(mapper.map(subProfile, SubProfile.class));
            }
         }
      }
      return subProfiles;
   }

   /**
    * Checks if the profile has a vSAN capability with the 'locality'
    * property set to 'HostLocal'.
    */
   public static boolean hasVsanHostLocalRule(Profile profile) {
      for (SubProfile subProfile : profile.getSubProfiles()) {
         for (CapabilityInstance capInstance : subProfile.getCapabilityInstances()) {
            // The namespace match is an exact string comparison against the global vSAN namespace.
            if (capInstance.getNamespace().getValue()
                  .equals(CommonConstants.GLOBAL_VSAN_NAMESPACE)) {
               for (PropertyInstance propInstance : capInstance.getPropertyInstances()) {
                  // The id and value must match exactly, case included; the first matching
                  // property returns true without scanning the rest.
                  if (propInstance.getId().equals("locality")
                        && propInstance.getValue().equals("HostLocal")) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }
}
