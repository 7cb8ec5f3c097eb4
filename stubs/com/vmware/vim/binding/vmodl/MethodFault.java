/*
 * Stand-in for the VMODL method fault: the base of every fault a managed object method returns.
 * Unchecked here, so a fault may be thrown where the code declares none.
 */
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private String message;
   private Exception faultCause;
   private LocalizableMessage[] faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }

   public MethodFault(String message, Throwable cause) {
      super(message, cause);
   }

   public MethodFault(Throwable cause) {
      super(cause);
   }

   @Override
   public String getMessage() {
      return message != null ? message : super.getMessage();
   }

   public void setMessage(String message) {
      this.message = message;
   }

   /** Records the exception that caused this fault. */
   public void setFaultCause(Exception faultCause) {
      this.faultCause = faultCause;
   }

   /** The localizable messages of the fault. */
   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }
}
