package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A property value that is a range, from its minimum to its maximum.
 */
public class Range extends DataObject {
   private static final long serialVersionUID = 1L;

   private Object min;
   private Object max;

   public Range() {
   }

   /**
    * min and max are not compared or type-checked. min above max, or values of different types,
    * are stored as given.
    */
   public Range(Object min, Object max) {
      this.min = min;
      this.max = max;
   }

   public Object getMin() {
      return min;
   }

   public void setMin(Object min) {
      this.min = min;
   }

   public Object getMax() {
      return max;
   }

   public void setMax(Object max) {
      this.max = max;
   }
}
