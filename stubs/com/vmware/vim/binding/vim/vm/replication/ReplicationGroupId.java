/* Stand-in for the vim ReplicationGroupId data object: a replication group of a fault domain. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public class ReplicationGroupId extends DataObject {
   private static final long serialVersionUID = 1L;

   private String faultDomainId;
   private String deviceGroupId;

   public ReplicationGroupId() {
   }

   public ReplicationGroupId(String faultDomainId, String deviceGroupId) {
      this.faultDomainId = faultDomainId;
      this.deviceGroupId = deviceGroupId;
   }

   public String getFaultDomainId() {
      return faultDomainId;
   }

   public String getDeviceGroupId() {
      return deviceGroupId;
   }
}
