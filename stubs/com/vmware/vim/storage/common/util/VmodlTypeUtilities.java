/*
 * Stand-in for the storage-common VMODL type helpers: the built-in (primitive) VMODL value types
 * and their comparison.
 */
package com.vmware.vim.storage.common.util;

import java.util.Calendar;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class VmodlTypeUtilities {
   private VmodlTypeUtilities() {
   }

   /** Whether the value is of a built-in type: string, boolean, number or date. */
   public static boolean isBuiltInType(Object value) {
      return value instanceof String || value instanceof Boolean || value instanceof Number
            || value instanceof Calendar;
   }

   /** Whether both values are of the same built-in type. */
   public static boolean isBuiltInType(Object value1, Object value2) {
      return isBuiltInType(value1) && isBuiltInType(value2)
            && value1.getClass().equals(value2.getClass());
   }

   /**
    * Compares two values of the same built-in type (numbers of any type by value).
    *
    * @throws InvalidArgument if they cannot be compared
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static int compareBuiltInType(Object value1, Object value2) {
      if (value1 instanceof Number && value2 instanceof Number) {
         return Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
      }
      if (isBuiltInType(value1, value2) && value1 instanceof Comparable) {
         return ((Comparable) value1).compareTo(value2);
      }
      throw ExceptionUtil.createInvalidArgumentException(
            "Cannot compare " + value1 + " with " + value2, "value");
   }
}
