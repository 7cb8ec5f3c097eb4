/* Stand-in for the storage-common checked exception: a failed storage operation with its cause. */
package com.vmware.vim.storage.common.exceptions;

public class CommonException extends Exception {
   private static final long serialVersionUID = 1L;

   public CommonException(String message, Throwable cause) {
      super(message, cause);
   }

   /** The message is a String.format pattern filled with the arguments; the cause is kept. */
   public static CommonException fromEx(Throwable cause, String format, Object... args) {
      return new CommonException(String.format(format, args), cause);
   }

   /** The message is a String.format pattern filled with the arguments. */
   public static CommonException from(String format, Object... args) {
      return new CommonException(String.format(format, args), null);
   }
}
