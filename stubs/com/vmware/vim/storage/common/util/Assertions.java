/* Stand-in for the storage-common argument checks: IllegalArgumentException on a failed check. */
package com.vmware.vim.storage.common.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Assertions {
   private Assertions() {
   }

   public static <T> T checkNotNull(T value, String name) {
      checkArgument(value != null, name + " must not be null");
      return value;
   }

   public static void checkNotNulls(Object... values) {
      for (int i = 0; i < values.length; i++) {
         checkArgument(values[i] != null, "argument " + i + " must not be null");
      }
   }

   public static String checkNotBlank(String value, String name) {
      checkArgument(StringUtils.isNotBlank(value), name + " must not be blank");
      return value;
   }

   public static void checkArgument(boolean condition, String message) {
      if (!condition) {
         throw new IllegalArgumentException(message);
      }
   }

   /** The object as a list whose every element is of the type. */
   @SuppressWarnings("unchecked")
   public static <T> List<T> checkTypedList(Object list, Class<T> type) {
      checkArgument(list instanceof List, "not a list");
      for (Object element : (List<?>) list) {
         checkArgument(type.isInstance(element), "element is not a " + type.getSimpleName());
      }
      return (List<T>) list;
   }
}
