package com.vmware.pbm.prov.validate;

/**
 * A provisioning request breaks a pre-provisioning rule; the message says which.
 */
public class ValidationException extends Exception {
   /**
    * Exceptions are Serializable, and a fixed id keeps serialized forms compatible.
    */
   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }

   public ValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
