/* Stand-in for the vim fault of an event that cannot be posted. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidEvent extends MethodFault {
   private static final long serialVersionUID = 1L;
}
