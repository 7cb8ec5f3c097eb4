/*
 * Holds the capabilities of one sub category of a schema. A CapabilityObjectSchema keeps an array
 * of these, so reading every capability of a schema means walking each category's
 * CapabilityMetadata array in turn.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The capabilities of one category (sub category) of a capability schema.
 */
public class CapabilityObjectMetadataPerCategory extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Set through the constructor or setSubCategory, but with no getter in this class.
    */
   private String subCategory;
   private CapabilityMetadata[] capabilityMetadata;

   public CapabilityObjectMetadataPerCategory() {
   }

   public CapabilityObjectMetadataPerCategory(String subCategory,
         CapabilityMetadata[] capabilityMetadata) {
      this.subCategory = subCategory;
      this.capabilityMetadata = capabilityMetadata;
   }

   public void setSubCategory(String subCategory) {
      this.subCategory = subCategory;
   }

   public CapabilityMetadata[] getCapabilityMetadata() {
      return capabilityMetadata;
   }

   public void setCapabilityMetadata(CapabilityMetadata[] capabilityMetadata) {
      this.capabilityMetadata = capabilityMetadata;
   }
}
