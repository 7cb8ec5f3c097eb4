/*
 * Assembles a provider's schema from four parts: the vendor (VendorInfo), the namespace with its
 * version and owner (NamespaceInfo), the line of service, and per-category capability metadata.
 * VendorNamespaceInfo and VendorResourceTypeInfo reuse VendorInfo and NamespaceInfo to list which
 * vendor and namespace pairs exist for a resource type, apart from any capabilities. Every class
 * here is a mutable holder whose constructors and setters store references as given, with no field
 * checked or copied.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A capability schema a provider publishes: its vendor, its namespace, its line of service and
 * its capabilities by category.
 */
public class CapabilityObjectSchema extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The vendor that defines a schema.
    */
   public static class VendorInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * vendorUuid is the only VendorInfo field readable here; info is set through the constructor
       * alone.
       */
      private String vendorUuid;
      private ExtendedElementDescription info;

      public VendorInfo() {
      }

      public VendorInfo(String vendorUuid, ExtendedElementDescription info) {
         this.vendorUuid = vendorUuid;
         this.info = info;
      }

      public String getVendorUuid() {
         return vendorUuid;
      }
   }

   /**
    * The namespace a schema defines, with its version, description and owner.
    */
   public static class NamespaceInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * NamespaceInfo has only a no-argument constructor, so it is filled one field at a time
       * through its setters, and any field left unset stays null.
       */
      private String version;
      private String namespace;
      private ExtendedElementDescription info;
      private String owner;

      public NamespaceInfo() {
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getNamespace() {
         return namespace;
      }

      public void setNamespace(String namespace) {
         this.namespace = namespace;
      }

      public ExtendedElementDescription getInfo() {
         return info;
      }

      public void setInfo(ExtendedElementDescription info) {
         this.info = info;
      }

      public String getOwner() {
         return owner;
      }

      public void setOwner(String owner) {
         this.owner = owner;
      }
   }

   /**
    * One vendor and one of its namespaces.
    */
   public static class VendorNamespaceInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * Neither field has a getter in this class; values reach them only through the constructor.
       */
      private VendorInfo vendorInfo;
      private NamespaceInfo namespaceInfo;

      public VendorNamespaceInfo() {
      }

      public VendorNamespaceInfo(VendorInfo vendorInfo, NamespaceInfo namespaceInfo) {
         this.vendorInfo = vendorInfo;
         this.namespaceInfo = namespaceInfo;
      }
   }

   /**
    * The vendors and namespaces that have schemas for one resource type.
    */
   public static class VendorResourceTypeInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private String resourceType;
      /**
       * One entry per vendor and namespace pair for resourceType, stored as the array passed in.
       */
      private VendorNamespaceInfo[] vendorNamespaceInfo;

      public VendorResourceTypeInfo() {
      }

      public VendorResourceTypeInfo(String resourceType,
            VendorNamespaceInfo[] vendorNamespaceInfo) {
         this.resourceType = resourceType;
         this.vendorNamespaceInfo = vendorNamespaceInfo;
      }
   }

   private VendorInfo vendorInfo;
   private NamespaceInfo namespaceInfo;
   /**
    * Declared as LineOfServiceInfo, this field may hold a subclass such as
    * PersistenceBasedDataServiceInfo or VaioDataServiceInfo. Those subclasses carry extra service
    * details, so readers who need them must check the runtime type.
    */
   private LineOfServiceInfo lineOfService;
   /**
    * Each element holds the capabilities of one sub category, and the capabilities of the whole
    * schema are the union over this array.
    */
   private CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory;

   public CapabilityObjectSchema() {
   }

   public CapabilityObjectSchema(VendorInfo vendorInfo, NamespaceInfo namespaceInfo,
         LineOfServiceInfo lineOfService,
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      this.vendorInfo = vendorInfo;
      this.namespaceInfo = namespaceInfo;
      this.lineOfService = lineOfService;
      this.capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }

   public VendorInfo getVendorInfo() {
      return vendorInfo;
   }

   public void setVendorInfo(VendorInfo vendorInfo) {
      this.vendorInfo = vendorInfo;
   }

   public NamespaceInfo getNamespaceInfo() {
      return namespaceInfo;
   }

   public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
      this.namespaceInfo = namespaceInfo;
   }

   public LineOfServiceInfo getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(LineOfServiceInfo lineOfService) {
      this.lineOfService = lineOfService;
   }

   public CapabilityObjectMetadataPerCategory[] getCapabilityMetadataPerCategory() {
      return capabilityMetadataPerCategory;
   }

   public void setCapabilityMetadataPerCategory(
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      this.capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }
}
