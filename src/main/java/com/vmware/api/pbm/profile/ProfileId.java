package com.vmware.api.pbm.profile;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of the identifier of a storage profile.
 */
public class ProfileId implements StaticStructure {
   /**
    * Kept as one opaque string; nothing here parses it.
    */
   private String uniqueId;

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
