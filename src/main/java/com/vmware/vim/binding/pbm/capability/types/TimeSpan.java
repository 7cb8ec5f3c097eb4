package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A property value that is a span of time: a count of a unit (such as HOURS).
 */
public class TimeSpan extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * This is a primitive, so the no-argument constructor leaves it at 0. unit is not checked.
    */
   private int value;
   private String unit;

   public TimeSpan() {
   }

   public TimeSpan(int value, String unit) {
      this.value = value;
      this.unit = unit;
   }

   public int getValue() {
      return value;
   }

   public String getUnit() {
      return unit;
   }
}
