/* Stand-in for the vim FaultDomainId data object: the id of a replication fault domain. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public class FaultDomainId extends DataObject {
   private static final long serialVersionUID = 1L;

   private String id;

   public FaultDomainId() {
   }

   public FaultDomainId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }
}
