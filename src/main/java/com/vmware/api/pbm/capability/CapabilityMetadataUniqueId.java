package com.vmware.api.pbm.capability;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of the id of a capability: its namespace and id.
 */
public class CapabilityMetadataUniqueId implements StaticStructure {
   private String namespace;
   /**
    * The id is read together with the namespace; both fields are needed to name one capability.
    */
   private String id;

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
