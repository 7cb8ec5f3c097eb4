/* Stand-in for the SMS managed object helper: builds managed object references. */
package com.vmware.vim.sms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class ManagedObjectHelper {
   private ManagedObjectHelper() {
   }

   public static ManagedObjectReference createManagedObjectReference(String type, String value,
         String serverGuid) {
      return new ManagedObjectReference(type, value, serverGuid);
   }
}
