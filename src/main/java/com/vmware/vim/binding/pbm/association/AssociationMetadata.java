/*
 * Holds two strings, an associable entity type and an associable profile type. Both are null after
 * construction until their setters run.
 */
package com.vmware.vim.binding.pbm.association;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The entity type and profile type a provider associates.
 */
public class AssociationMetadata extends DataObject {
   private static final long serialVersionUID = 1L;

   private String associableEntityType;
   private String associableProfileType;

   public AssociationMetadata() {
   }

   public String getAssociableEntityType() {
      return associableEntityType;
   }

   public void setAssociableEntityType(String associableEntityType) {
      this.associableEntityType = associableEntityType;
   }

   public String getAssociableProfileType() {
      return associableProfileType;
   }

   public void setAssociableProfileType(String associableProfileType) {
      this.associableProfileType = associableProfileType;
   }
}
