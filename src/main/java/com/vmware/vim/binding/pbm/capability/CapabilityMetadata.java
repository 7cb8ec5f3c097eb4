package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Description of one capability a provider offers: its unique id and whether it is only a hint.
 */
public class CapabilityMetadata extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Identifies a capability by the namespace of its schema and its id within it.
    */
   public static class UniqueId extends DataObject {
      private static final long serialVersionUID = 1L;

      private String namespace;
      private String id;

      public UniqueId() {
      }

      public UniqueId(String namespace, String id) {
         this.namespace = namespace;
         this.id = id;
      }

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

   private UniqueId id;
   private Boolean hint;

   public CapabilityMetadata() {
   }

   public UniqueId getId() {
      return id;
   }

   public Boolean getHint() {
      return hint;
   }
}
