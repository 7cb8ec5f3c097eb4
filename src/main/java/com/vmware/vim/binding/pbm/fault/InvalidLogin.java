package com.vmware.vim.binding.pbm.fault;

/**
 * A login the service refused.
 */
public class InvalidLogin extends PBMFault {
   private static final long serialVersionUID = 1L;

   /**
    * Carries no fields; its type is the whole message.
    */
   public InvalidLogin() {
   }
}
