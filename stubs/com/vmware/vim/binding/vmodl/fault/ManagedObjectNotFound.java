/* Stand-in for the VMODL fault of a call on a managed object the server does not have. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference obj;

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      super("Managed object not found: " + obj);
      this.obj = obj;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }
}
