package com.vmware.api.pbm.capability;

import java.util.List;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of one capability of a rule set: its id and its constraints.
 */
public class CapabilityInstance implements StaticStructure {
   private CapabilityMetadataUniqueId id;
   private List<ConstraintInstance> constraint;

   public CapabilityMetadataUniqueId getId() {
      return id;
   }

   /**
    * The setter stores the caller's list itself, so later changes to that list show through the
    * getter.
    */
   public void setId(CapabilityMetadataUniqueId id) {
      this.id = id;
   }

   public List<ConstraintInstance> getConstraint() {
      return constraint;
   }

   public void setConstraint(List<ConstraintInstance> constraint) {
      this.constraint = constraint;
   }
}
