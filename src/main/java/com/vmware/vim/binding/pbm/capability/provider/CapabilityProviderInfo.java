/*
 * Key of a registered schema, combining providerUuid with schemaId, which
 * CapabilityMetadataManager takes for both registration and removal. Both strings can be set
 * through the constructor or setters, and nothing here checks them for null or empty, although
 * unregistering gives an empty schemaId its own meaning.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Names a registered schema: the provider that registered it and its schema id.
 */
public class CapabilityProviderInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private String providerUuid;
   private String schemaId;

   public CapabilityProviderInfo() {
   }

   public CapabilityProviderInfo(String providerUuid, String schemaId) {
      this.providerUuid = providerUuid;
      this.schemaId = schemaId;
   }

   public String getProviderUuid() {
      return providerUuid;
   }

   public void setProviderUuid(String providerUuid) {
      this.providerUuid = providerUuid;
   }

   public String getSchemaId() {
      return schemaId;
   }

   public void setSchemaId(String schemaId) {
      this.schemaId = schemaId;
   }
}
