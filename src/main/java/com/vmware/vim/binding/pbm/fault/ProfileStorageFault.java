package com.vmware.vim.binding.pbm.fault;

/**
 * Raised when stored profile data cannot be read or written.
 */
public class ProfileStorageFault extends PBMFault {
   private static final long serialVersionUID = 1L;

   /**
    * Carries no fields; the type alone names the failure.
    */
   public ProfileStorageFault() {
   }
}
