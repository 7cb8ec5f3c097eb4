package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A place where storage can be provisioned, such as a datastore, given by its managed object type
 * and id.
 */
public class PlacementHub extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Both fields are public besides their accessors, and no constructor checks them, so either may
    * be null.
    */
   public String hubType;
   public String hubId;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      this.hubType = hubType;
      this.hubId = hubId;
   }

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
