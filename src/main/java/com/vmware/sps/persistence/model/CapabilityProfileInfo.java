/*
 * Id entry of a capability profile, held in the arrays of the storage id maps.
 * PBMUtil.getResourceProfiles reads only the id and fetches the matching profiles, default or not.
 */
package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * Id of a capability profile and whether it is the provider's default profile.
 */
public class CapabilityProfileInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String capabilityProfileId;
   /**
    * False until set; it is a primitive, so it is never null.
    */
   private boolean defaultCapabilityProfile;

   public String getCapabilityProfileId() {
      return capabilityProfileId;
   }

   public void setCapabilityProfileId(String capabilityProfileId) {
      this.capabilityProfileId = capabilityProfileId;
   }

   public boolean isDefaultCapabilityProfile() {
      return defaultCapabilityProfile;
   }

   public void setDefaultCapabilityProfile(boolean defaultCapabilityProfile) {
      this.defaultCapabilityProfile = defaultCapabilityProfile;
   }
}
