package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A property value that is a set of discrete values.
 */
public class DiscreteSet extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The field is public, so it can be replaced without the setter. The elements are untyped.
    */
   public Object[] values;

   public DiscreteSet() {
   }

   public DiscreteSet(Object[] values) {
      this.values = values;
   }

   public Object[] getValues() {
      return values;
   }

   public void setValues(Object[] values) {
      this.values = values;
   }
}
