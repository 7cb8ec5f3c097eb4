package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * One property of a capability constraint: its id and its value (a primitive, a DiscreteSet, a
 * Range or a TimeSpan).
 */
public class PropertyInstance extends DataObject {
   private static final long serialVersionUID = 1L;

   private String id;
   /**
    * Only the three-argument constructor sets this, and there is no getter for it.
    */
   private String operator;
   private Object value;

   public PropertyInstance() {
   }

   /**
    * Leaves operator null.
    */
   public PropertyInstance(String id, Object value) {
      this.id = id;
      this.value = value;
   }

   public PropertyInstance(String id, String operator, Object value) {
      this.id = id;
      this.operator = operator;
      this.value = value;
   }

   public String getId() {
      return id;
   }

   public Object getValue() {
      return value;
   }

   /**
    * Only value can change after construction; id stays as built.
    */
   public void setValue(Object value) {
      this.value = value;
   }
}
