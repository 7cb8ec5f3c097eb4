package com.vmware.pbm.persistence.exception;

/**
 * Thrown when a read or write of the persistence store fails; wraps the cause.
 */
public class PersistenceOperationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so store failures pass through callers that have no throws clause.
    */
   public PersistenceOperationException(String message, Throwable cause) {
      super(message, cause);
   }
}
