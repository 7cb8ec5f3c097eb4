/*
 * Describes one capability, and its fields are filled through the full constructor because only
 * id, summary, hint and property metadata can be read back. The nested UniqueId, a namespace plus
 * an id, is the key that CapabilityInstance and the mismatch faults use to point at a capability.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Description of one capability a provider offers: its unique id, label, whether it is mandatory
 * or only a hint, and the metadata of its properties.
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
   private ExtendedElementDescription summary;
   /**
    * Boxed Booleans allow three states: true, false, or null when the flag was not given. Callers
    * of getHint must test for null before unboxing.
    */
   private Boolean mandatory;
   private Boolean hint;
   private String keyId;
   /**
    * keyId, mandatory and allowMultipleConstraints are set only through the constructor and have
    * no getter in this class.
    */
   private Boolean allowMultipleConstraints;
   private PropertyMetadata[] propertyMetadata;

   public CapabilityMetadata() {
   }

   /**
    * Stores each argument as given, arrays included, with no validation.
    */
   public CapabilityMetadata(UniqueId id, ExtendedElementDescription summary, Boolean mandatory,
         Boolean hint, String keyId, Boolean allowMultipleConstraints,
         PropertyMetadata[] propertyMetadata) {
      this.id = id;
      this.summary = summary;
      this.mandatory = mandatory;
      this.hint = hint;
      this.keyId = keyId;
      this.allowMultipleConstraints = allowMultipleConstraints;
      this.propertyMetadata = propertyMetadata;
   }

   public UniqueId getId() {
      return id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }

   public Boolean getHint() {
      return hint;
   }

   public PropertyMetadata[] getPropertyMetadata() {
      return propertyMetadata;
   }
}
