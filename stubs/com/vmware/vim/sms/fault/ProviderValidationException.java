/* Stand-in for the SMS fault raised when a validator refuses a VASA provider at registration. */
package com.vmware.vim.sms.fault;

public class ProviderValidationException extends Exception {
   private static final long serialVersionUID = 1L;

   public ProviderValidationException(String message) {
      super(message);
   }

   public ProviderValidationException(Throwable cause) {
      super(cause);
   }
}
