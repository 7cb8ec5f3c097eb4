/* Stand-in for the storage-common VM disk pair: a VM moId and the key of one of its disks. */
package com.vmware.vim.storage.common.data;

public class VmDiskPair {
   private final String _vmId;
   private final String _diskKey;

   public VmDiskPair(String vmId, String diskKey) {
      _vmId = vmId;
      _diskKey = diskKey;
   }

   public String getVmId() {
      return _vmId;
   }

   public String getDiskKey() {
      return _diskKey;
   }
}
