/* Stand-in for the vim DeviceGroupId data object: the id of a replication device group. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public class DeviceGroupId extends DataObject {
   private static final long serialVersionUID = 1L;

   private String id;

   public DeviceGroupId() {
   }

   public DeviceGroupId(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }
}
