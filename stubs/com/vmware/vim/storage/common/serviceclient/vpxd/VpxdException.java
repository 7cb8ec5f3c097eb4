/* Stand-in for the storage-common vCenter client exception: a call to vCenter failed. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdException extends Exception {
   private static final long serialVersionUID = 1L;

   public VpxdException(String message, Throwable cause) {
      super(message, cause);
   }
}
