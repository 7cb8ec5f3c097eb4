/* Stand-in for the VMODL fault of a call made by a session that is not logged in. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotAuthenticated extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NotAuthenticated(String message) {
      super(message);
   }
}
