/*
 * Plain value holder that pairs a capability's UniqueId with its ConstraintInstance array. The
 * constructors and setters store the references as given, without copying or checking. A null id
 * or array therefore stays null, and callers sharing an array see each other's changes.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A capability as used in a profile: its unique id and the constraints on its properties.
 */
public class CapabilityInstance extends DataObject {
   private static final long serialVersionUID = 1L;

   private CapabilityMetadata.UniqueId id;
   private ConstraintInstance[] constraint;

   public CapabilityInstance() {
   }

   public CapabilityInstance(CapabilityMetadata.UniqueId id, ConstraintInstance[] constraint) {
      this.id = id;
      this.constraint = constraint;
   }

   public CapabilityMetadata.UniqueId getId() {
      return id;
   }

   public void setId(CapabilityMetadata.UniqueId id) {
      this.id = id;
   }

   public ConstraintInstance[] getConstraint() {
      return constraint;
   }

   public void setConstraint(ConstraintInstance[] constraint) {
      this.constraint = constraint;
   }
}
