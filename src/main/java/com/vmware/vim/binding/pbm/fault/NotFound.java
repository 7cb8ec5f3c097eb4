package com.vmware.vim.binding.pbm.fault;

/**
 * The object named in the request does not exist.
 */
public class NotFound extends PBMFault {
   private static final long serialVersionUID = 1L;

   /**
    * Carries no fields; the type alone signals the miss.
    */
   public NotFound() {
   }
}
