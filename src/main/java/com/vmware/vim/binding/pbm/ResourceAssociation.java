/*
 * One resource id paired with the capability-based profiles associated with it, set together
 * through the two-argument constructor and read through getters only.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The capability profiles a storage provider associates with one of its resources.
 */
public class ResourceAssociation extends DataObject {
   private static final long serialVersionUID = 1L;

   private String resourceId;
   private CapabilityBasedProfile[] capabilityProfile;

   public ResourceAssociation() {
   }

   public ResourceAssociation(String resourceId, CapabilityBasedProfile[] capabilityProfile) {
      this.resourceId = resourceId;
      this.capabilityProfile = capabilityProfile;
   }

   public String getResourceId() {
      return resourceId;
   }

   /**
    * Returns the stored array itself, not a copy, and it can be null. NonLegacyVasaDataCollector
    * checks it for null before iterating.
    */
   public CapabilityBasedProfile[] getCapabilityProfile() {
      return capabilityProfile;
   }
}
