/* Stand-in for the SMS fault raised when the VASA provider is registered but not active. */
package com.vmware.vim.sms.fault;

public class ProviderNotActiveException extends Exception {
   private static final long serialVersionUID = 1L;

   public ProviderNotActiveException(String message) {
      super(message);
   }
}
