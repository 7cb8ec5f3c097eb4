/* Stand-in for the vim ReplicationGroupId data object: a replication group of a fault domain. */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public class ReplicationGroupId extends DataObject {
   private static final long serialVersionUID = 1L;

   private FaultDomainId faultDomainId;
   private DeviceGroupId deviceGroupId;

   public ReplicationGroupId() {
   }

   public ReplicationGroupId(FaultDomainId faultDomainId, DeviceGroupId deviceGroupId) {
      this.faultDomainId = faultDomainId;
      this.deviceGroupId = deviceGroupId;
   }

   public FaultDomainId getFaultDomainId() {
      return faultDomainId;
   }

   public DeviceGroupId getDeviceGroupId() {
      return deviceGroupId;
   }
}
