/* Stand-in for the storage-common fault of a VC inventory listener that cannot be started. */
package com.vmware.vim.storage.common.fault;

public class VcInventoryListenerException extends Exception {
   private static final long serialVersionUID = 1L;

   public VcInventoryListenerException(String message) {
      super(message);
   }
}
