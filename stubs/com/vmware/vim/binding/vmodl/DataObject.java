/*
 * Stand-in for the VMODL data object base of the VMOMI bindings: serializable, with value
 * equality, hash and text over the fields of the concrete class and its data-object parents.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataObject implements Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   static List<Field> valueFields(Class<?> type) {
      List<Field> fields = new ArrayList<>();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
               field.setAccessible(true);
               fields.add(field);
            }
         }
      }
      return fields;
   }

   static Object[] values(Object object) {
      List<Field> fields = valueFields(object.getClass());
      Object[] values = new Object[fields.size()];
      try {
         for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).get(object);
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      return values;
   }

   @Override
   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass()
            && Arrays.deepEquals(values(this), values(other));
   }

   @Override
   public int hashCode() {
      return Arrays.deepHashCode(values(this));
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + Arrays.deepToString(values(this));
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
