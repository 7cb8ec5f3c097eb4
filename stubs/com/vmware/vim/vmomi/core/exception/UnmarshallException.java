/* Stand-in for the VMOMI unmarshalling error: XML that does not map onto the VMODL types. */
package com.vmware.vim.vmomi.core.exception;

public class UnmarshallException extends Exception {
   private static final long serialVersionUID = 1L;

   public UnmarshallException(String message, Throwable cause) {
      super(message, cause);
   }
}
