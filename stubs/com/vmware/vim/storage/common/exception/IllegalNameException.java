/* Stand-in for the storage-common illegal name exception: a name that cannot be parsed or built. */
package com.vmware.vim.storage.common.exception;

import org.slf4j.helpers.MessageFormatter;

public class IllegalNameException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public IllegalNameException(String message, Throwable cause) {
      super(message, cause);
   }

   /** The message is a "{}" pattern filled with the arguments; the cause is kept. */
   public static IllegalNameException fromEx(Throwable cause, String pattern, Object... args) {
      return new IllegalNameException(MessageFormatter.arrayFormat(pattern, args).getMessage(),
            cause);
   }
}
