/*
 * A plain serializable bean whose three fields start as null and are filled only through setters,
 * so a caller sets the provider id, schema id and metadata before the object is written and gets
 * them back unchanged after it is read.
 */
package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;

import java.io.Serializable;

/**
 * Capability metadata a vendor provider registered for one schema; stored under "vpId#schemaId".
 */
public class VpCapabilityObjectMetadataInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * No setter checks its value, so a null id or schema id is kept as given.
    */
   private String vpId;
   private String schemaId;
   private CapabilityObjectMetadataInfo capabilityObjectMetadataInfo;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getSchemaId() {
      return schemaId;
   }

   public void setSchemaId(String schemaId) {
      this.schemaId = schemaId;
   }

   public CapabilityObjectMetadataInfo getCapabilityObjectMetadataInfo() {
      return capabilityObjectMetadataInfo;
   }

   public void setCapabilityObjectMetadataInfo(
         CapabilityObjectMetadataInfo capabilityObjectMetadataInfo) {
      this.capabilityObjectMetadataInfo = capabilityObjectMetadataInfo;
   }
}
