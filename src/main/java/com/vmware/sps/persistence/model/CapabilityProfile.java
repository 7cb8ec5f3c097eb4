/*
 * Holds one capability based profile as a provider published it, for the persistence manager,
 * which wraps it in versioned objects. PBMUtil.getResourceProfiles reads only
 * capabilityBasedProfile when it collects a datastore's resource profiles. Every field is null
 * until set.
 */
package com.vmware.sps.persistence.model;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;

import java.io.Serializable;

/**
 * A capability based profile published by a VASA provider, with its id info and the provider's
 * id.
 */
public class CapabilityProfile implements Serializable {
   private static final long serialVersionUID = 1L;

   private CapabilityProfileInfo capabilityProfileInfo;
   /**
    * The same profile id can be stored once per provider, so a lookup by id alone returns a list.
    */
   private String vpId;
   private CapabilityBasedProfile capabilityBasedProfile;

   public CapabilityProfileInfo getCapabilityProfileInfo() {
      return capabilityProfileInfo;
   }

   public void setCapabilityProfileInfo(CapabilityProfileInfo capabilityProfileInfo) {
      this.capabilityProfileInfo = capabilityProfileInfo;
   }

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public CapabilityBasedProfile getCapabilityBasedProfile() {
      return capabilityBasedProfile;
   }

   public void setCapabilityBasedProfile(CapabilityBasedProfile capabilityBasedProfile) {
      this.capabilityBasedProfile = capabilityBasedProfile;
   }
}
