/* Stand-in for the VMOMI server activation validator: decides whether a call may run. */
package com.vmware.vim.vmomi.server;

public interface ActivationValidator {
   /** Returns when the call may run; throws the fault it is refused with otherwise. */
   void validate(Activation activation);
}
