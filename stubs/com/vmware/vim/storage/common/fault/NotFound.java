/* Stand-in for the storage-common fault of an object a storage provider does not know. */
package com.vmware.vim.storage.common.fault;

public class NotFound extends Exception {
   private static final long serialVersionUID = 1L;

   public NotFound(String message) {
      super(message);
   }
}
