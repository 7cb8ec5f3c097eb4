/* Stand-in for the storage-common invalid profile exception: a profile that cannot be resolved or read. */
package com.vmware.vim.storage.common.exception;

import com.vmware.vim.storage.common.exceptions.CommonException;

public class InvalidProfileException extends CommonException {
   private static final long serialVersionUID = 1L;

   public InvalidProfileException(String message, Throwable cause) {
      super(message, cause);
   }

   /** The message is a String.format pattern filled with the arguments. */
   public static InvalidProfileException from(String format, Object... args) {
      return new InvalidProfileException(String.format(format, args), null);
   }

   /** The message is a String.format pattern filled with the arguments; the cause is kept. */
   public static InvalidProfileException fromEx(Throwable cause, String format, Object... args) {
      return new InvalidProfileException(String.format(format, args), cause);
   }
}
