package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A capability schema a provider publishes: its namespace, its line of service and its
 * capabilities by category.
 */
public class CapabilityObjectSchema extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The namespace a schema defines.
    */
   public static class NamespaceInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private String namespace;

      public NamespaceInfo() {
      }

      public String getNamespace() {
         return namespace;
      }
   }

   private NamespaceInfo namespaceInfo;
   private LineOfServiceInfo lineOfService;
   private CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory;

   public CapabilityObjectSchema() {
   }

   public NamespaceInfo getNamespaceInfo() {
      return namespaceInfo;
   }

   public LineOfServiceInfo getLineOfService() {
      return lineOfService;
   }

   public CapabilityObjectMetadataPerCategory[] getCapabilityMetadataPerCategory() {
      return capabilityMetadataPerCategory;
   }
}
