package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

/**
 * Association of a first class disk with a profile, as kept by the old (6.5) schema: the upgrade
 * only reads such records back from the store.
 */
public class FcdProfileAssociation implements Serializable {
   /**
    * Keep this unchanged: records the old schema wrote are read back only while it matches.
    */
   private static final long serialVersionUID = 1L;

   private String fcdUuid;
   private ProfileId profileId;

   public FcdProfileAssociation(String fcdUuid, ProfileId profileId) {
      this.fcdUuid = fcdUuid;
      this.profileId = profileId;
   }

   public String getFcdUuid() {
      return fcdUuid;
   }

   public ProfileId getProfileId() {
      return profileId;
   }
}
