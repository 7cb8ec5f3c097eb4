/* Stand-in for the VMODL NotSupported fault: the operation is not supported by its target. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NotSupported() {
   }
}
