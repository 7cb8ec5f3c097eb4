package com.vmware.api.pbm.profile;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of the type of resource a profile applies to, such as STORAGE.
 */
public class ResourceType implements StaticStructure {
   /**
    * A plain string rather than ResourceTypeEnum, so any value passes through unchecked.
    */
   private String resourceType;

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}
