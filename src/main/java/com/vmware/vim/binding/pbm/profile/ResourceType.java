/*
 * Wraps one resource type name as a string, such as the ResourceTypeEnum name STORAGE; the setter
 * stores any string, with no check against that enum.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Type of resource a profile applies to, such as STORAGE.
 */
public class ResourceType extends DataObject {
   private static final long serialVersionUID = 1L;

   private String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}
