package com.vmware.sps.upgrade.fault;

/**
 * The destination (KV store) data could not be read or upgraded; the upgrade program exits with 2.
 */
public class DestinationDataException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * For a failure found without an underlying exception to wrap.
    */
   public DestinationDataException(String message) {
      super(message);
   }

   public DestinationDataException(Throwable cause) {
      super(cause);
   }
}
