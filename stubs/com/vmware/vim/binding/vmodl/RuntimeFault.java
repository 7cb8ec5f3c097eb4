/* Stand-in for the VMODL runtime fault: a fault any method may raise. */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }

   public RuntimeFault(String message, Throwable cause) {
      super(message, cause);
   }

   public RuntimeFault(Throwable cause) {
      super(cause);
   }
}
