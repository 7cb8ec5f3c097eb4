package com.vmware.sps.fault;

/**
 * The SMS (VASA) service of the process is not running, so its managers cannot be used.
 */
public class VASAServiceNotRunException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so callers need not declare it.
    */
   public VASAServiceNotRunException(String message) {
      super(message);
   }
}
