package com.vmware.sps.pbm.placement;

import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * A placement hub under a placement check, with the storage its datastore is backed by, or the
 * fault met while finding it.
 */
public class PlacementHubSubject {
   private final PlacementHub hub;
   /**
    * Looked at only while error is null: checkBlob asks for a vendor provider with it only for a
    * subject without an error.
    */
   private StorageIdInfo storageInfo;
   /**
    * A subject with an error gets this fault on every blob of every sub profile, and no provider
    * is asked about its hub.
    */
   private CompatibilityCheckFault error;

   /**
    * Neither storageInfo nor error is set here, so a subject starts with both null.
    */
   public PlacementHubSubject(PlacementHub hub) {
      this.hub = hub;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public StorageIdInfo getStorageInfo() {
      return storageInfo;
   }

   public CompatibilityCheckFault getError() {
      return error;
   }

   public void setStorageInfo(StorageIdInfo storageInfo) {
      this.storageInfo = storageInfo;
   }

   public void setError(CompatibilityCheckFault error) {
      this.error = error;
   }

   @Override
   public String toString() {
      return "PlacementHubSubject{hub=" + hub + ", storageInfo=" + storageInfo + ", error="
            + error + "}";
   }
}
