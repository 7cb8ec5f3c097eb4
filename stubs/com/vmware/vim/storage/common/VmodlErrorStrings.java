/* Stand-in for the storage-common fault helper: fails a future with a fault carrying a message and its cause. */
package com.vmware.vim.storage.common;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

public final class VmodlErrorStrings {
   private VmodlErrorStrings() {
   }

   public static void setFailed(MethodFault fault, Exception cause, String message,
         Future<?> future) {
      fault.setMessage(message + ": " + cause.getMessage());
      fault.setFaultCause(cause);
      future.setException(fault);
   }
}
