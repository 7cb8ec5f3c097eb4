/*
 * Immutable record of a profile change, holding the profile id and a flag that marks the change as
 * a delete.
 */
package com.vmware.pbm.hostsync;

public class ProfileOp {
   private final String profileId;
   private final boolean isDelete;

   public String getProfileId() {
      return profileId;
   }

   public boolean getIsDelete() {
      return isDelete;
   }

   public ProfileOp(String profileId, boolean isDelete) {
      this.profileId = profileId;
      this.isDelete = isDelete;
   }
}
