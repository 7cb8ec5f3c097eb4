/* Stand-in for the vCenter client failure. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdException extends Exception {
   private static final long serialVersionUID = 1L;

   public VpxdException(String message, Throwable cause) {
      super(message, cause);
   }
}
