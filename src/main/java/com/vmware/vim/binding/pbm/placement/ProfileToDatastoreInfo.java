/*
 * Pairs a profile, given by its own id-and-name holder rather than a full profile, with an array
 * of hubs; both are set only through the constructor and read back through getters.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A storage profile (id and name) and the placement hubs compatible with it.
 */
public class ProfileToDatastoreInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The id and the name of the profile.
    */
   public static class ProfileInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private String uniqueId;
      private String name;

      public ProfileInfo() {
      }

      public ProfileInfo(String uniqueId, String name) {
         this.uniqueId = uniqueId;
         this.name = name;
      }

      public String getUniqueId() {
         return uniqueId;
      }

      public String getName() {
         return name;
      }
   }

   /**
    * Stays null when the object is built with the no-argument constructor, since the class has no
    * setter to fill it later.
    */
   private ProfileInfo profile;
   /**
    * The getter returns the very array the constructor stored, null included, without copying it.
    */
   private PlacementHub[] datastores;

   public ProfileToDatastoreInfo() {
   }

   public ProfileToDatastoreInfo(ProfileInfo profile, PlacementHub[] datastores) {
      this.profile = profile;
      this.datastores = datastores;
   }

   public ProfileInfo getProfile() {
      return profile;
   }

   public PlacementHub[] getDatastores() {
      return datastores;
   }
}
