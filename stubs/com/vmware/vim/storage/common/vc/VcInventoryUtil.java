/* Stand-in for the storage-common inventory helper: the VC managed object types. */
package com.vmware.vim.storage.common.vc;

public final class VcInventoryUtil {
   private VcInventoryUtil() {
   }

   public enum Type {
      VirtualMachine, HostSystem, ClusterComputeResource, Datastore
   }
}
