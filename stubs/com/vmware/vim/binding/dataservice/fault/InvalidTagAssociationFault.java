/* Stand-in for the query service tagging fault: a tag that cannot be attached to that object. */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidTagAssociationFault extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public InvalidTagAssociationFault(String message) {
      super(message);
   }
}
