package com.vmware.sps.upgrade.b2b.patch.exception;

/**
 * A patch action failed; the patch run stops at it.
 */
public class PatchException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Wraps the failure of one action; the cause carries the detail.
    */
   public PatchException(Throwable cause) {
      super(cause);
   }
}
