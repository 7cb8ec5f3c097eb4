/* Stand-in for the storage-common fault of a vSAN health service call. */
package com.vmware.vim.storage.common.serviceclient.vsanhealth;

public class VsanHealthException extends Exception {
   private static final long serialVersionUID = 1L;

   public VsanHealthException(String message) {
      super(message);
   }
}
