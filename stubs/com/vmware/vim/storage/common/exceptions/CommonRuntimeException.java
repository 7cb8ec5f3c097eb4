/* Stand-in for the storage-common unchecked exception: a failed storage operation with its cause. */
package com.vmware.vim.storage.common.exceptions;

public class CommonRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CommonRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }

   /** The message is a String.format pattern filled with the arguments; the cause is kept. */
   public static CommonRuntimeException fromEx(Throwable cause, String format, Object... args) {
      return new CommonRuntimeException(String.format(format, args), cause);
   }
}
