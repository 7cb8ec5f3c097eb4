/* Stand-in for the query service tagging fault: a tag or category of that name exists already. */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class AlreadyExistsFault extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public AlreadyExistsFault(String message) {
      super(message);
   }
}
