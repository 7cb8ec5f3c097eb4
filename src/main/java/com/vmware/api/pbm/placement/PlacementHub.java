package com.vmware.api.pbm.placement;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of a place where storage can be provisioned: its type and id.
 */
public class PlacementHub implements StaticStructure {
   /**
    * Type and id are read as a pair, like the type and value of a managed object reference.
    */
   private String hubType;
   private String hubId;

   public String getHubType() {
      return hubType;
   }

   public void setHubType(String hubType) {
      this.hubType = hubType;
   }

   public String getHubId() {
      return hubId;
   }

   public void setHubId(String hubId) {
      this.hubId = hubId;
   }
}
