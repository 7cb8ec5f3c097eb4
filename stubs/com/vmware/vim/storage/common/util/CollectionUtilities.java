/* Stand-in for the storage-common collection helpers. */
package com.vmware.vim.storage.common.util;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtilities {
   private CollectionUtilities() {
   }

   /** An empty list with room for as many elements as the source array has (0 when null). */
   public static <T> List<T> newTargetTypeList(Object[] source) {
      return new ArrayList<>(source == null ? 0 : source.length);
   }
}
