package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A placement hub together with its type as the server reports it (for a datastore, its datastore
 * type, such as VSAN).
 */
public class PlacementHubInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private PlacementHub hub;
   /**
    * Distinct from hub.hubType, which is the managed object type: this is the type the server
    * reports, such as a datastore type.
    */
   private String hubType;

   public PlacementHubInfo() {
   }

   public PlacementHubInfo(PlacementHub hub, String hubType) {
      this.hub = hub;
      this.hubType = hubType;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public String getHubType() {
      return hubType;
   }
}
