package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

/**
 * The default requirement profile assigned to a placement hub; stored under the hub id.
 */
public class DefaultProfileForHub implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Both fields are serialized with the record, so PlacementHub and ProfileId must stay
    * serializable for it to be stored.
    */
   private final PlacementHub hub;
   private final ProfileId profileId;

   public DefaultProfileForHub(PlacementHub hub, ProfileId profileId) {
      this.hub = hub;
      this.profileId = profileId;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public ProfileId getProfileId() {
      return profileId;
   }
}
