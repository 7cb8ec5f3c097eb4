/* Stand-in for the storage-common inventory helper: the VC managed object types and references. */
package com.vmware.vim.storage.common.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class VcInventoryUtil {
   private VcInventoryUtil() {
   }

   /** The reference of the managed object of the type and id. */
   public static ManagedObjectReference getMo(String type, String id) {
      return new ManagedObjectReference(type, id);
   }

   public enum Type {
      VirtualMachine, HostSystem, ClusterComputeResource, Datastore
   }
}
