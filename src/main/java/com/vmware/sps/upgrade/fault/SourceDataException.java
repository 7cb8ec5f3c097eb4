package com.vmware.sps.upgrade.fault;

/**
 * The source data of an upgrade (its parameters or the exported data) cannot be read or is not
 * supported; the upgrade program exits with 1.
 */
public class SourceDataException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * For an unsupported or unreadable source found without an underlying exception to wrap.
    */
   public SourceDataException(String message) {
      super(message);
   }

   public SourceDataException(Throwable cause) {
      super(cause);
   }
}
