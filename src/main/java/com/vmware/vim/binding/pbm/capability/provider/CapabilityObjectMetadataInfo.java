/*
 * Groups a schema array under one resource type string, and is the payload that
 * CapabilityMetadataManager.registerCapabilityMetadata takes alongside a CapabilityProviderInfo.
 * Both fields are set only by the constructor, and the array is held by reference.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The schemas a provider registers for one resource type (such as STORAGE).
 */
public class CapabilityObjectMetadataInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private String resourceType;
   private CapabilityObjectSchema[] capabilitySchema;

   public CapabilityObjectMetadataInfo() {
   }

   public CapabilityObjectMetadataInfo(String resourceType,
         CapabilityObjectSchema[] capabilitySchema) {
      this.resourceType = resourceType;
      this.capabilitySchema = capabilitySchema;
   }

   public String getResourceType() {
      return resourceType;
   }

   public CapabilityObjectSchema[] getCapabilitySchema() {
      return capabilitySchema;
   }
}
