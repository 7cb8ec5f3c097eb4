package com.vmware.sps.upgrade.fault;

/**
 * A command line parameter of an upgrade program is missing or invalid.
 */
public class UpgradeParametersException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Only a message is taken; this fault never wraps a cause.
    */
   public UpgradeParametersException(String message) {
      super(message);
   }
}
