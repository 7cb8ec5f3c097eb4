/* Stand-in for the vim DeviceGroupId data object implementation. */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;

public class DeviceGroupIdImpl extends DeviceGroupId {
   private static final long serialVersionUID = 1L;

   public DeviceGroupIdImpl(String id) {
      super(id);
   }
}
