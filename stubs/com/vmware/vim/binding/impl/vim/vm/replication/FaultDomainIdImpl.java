/* Stand-in for the vim FaultDomainId data object implementation. */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;

public class FaultDomainIdImpl extends FaultDomainId {
   private static final long serialVersionUID = 1L;

   public FaultDomainIdImpl(String id) {
      super(id);
   }
}
