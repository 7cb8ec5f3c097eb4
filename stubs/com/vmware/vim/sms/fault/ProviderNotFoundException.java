/* Stand-in for the SMS fault raised when SMS does not know the VASA provider. */
package com.vmware.vim.sms.fault;

public class ProviderNotFoundException extends Exception {
   private static final long serialVersionUID = 1L;

   public ProviderNotFoundException(String message) {
      super(message);
   }
}
