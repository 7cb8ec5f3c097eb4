/* Stand-in for the storage-common VMODL argument checks: an InvalidArgument fault on a failed check. */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class VmodlAssertions {
   private VmodlAssertions() {
   }

   /** Throws InvalidArgument naming the property when the value is null. */
   public static void assertNotNull(Object value, String name) {
      if (value == null) {
         throw ExceptionUtil.createInvalidArgumentException(name + " must not be null", name);
      }
   }
}
