/* Stand-in for the vim ReplicationGroupId data object implementation. */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupIdImpl extends ReplicationGroupId {
   private static final long serialVersionUID = 1L;

   public ReplicationGroupIdImpl(FaultDomainId faultDomainId, DeviceGroupId deviceGroupId) {
      super(faultDomainId, deviceGroupId);
   }
}
