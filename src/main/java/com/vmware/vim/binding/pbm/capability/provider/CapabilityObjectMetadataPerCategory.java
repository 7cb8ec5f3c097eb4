package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The capabilities of one category of a capability schema.
 */
public class CapabilityObjectMetadataPerCategory extends DataObject {
   private static final long serialVersionUID = 1L;

   private CapabilityMetadata[] capabilityMetadata;

   public CapabilityObjectMetadataPerCategory() {
   }

   public CapabilityMetadata[] getCapabilityMetadata() {
      return capabilityMetadata;
   }
}
