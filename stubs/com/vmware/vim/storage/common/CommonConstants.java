/* Stand-in for the storage-common constants: names shared by the storage services. */
package com.vmware.vim.storage.common;

public final class CommonConstants {
   /** Schema namespace of the vSAN storage provider; vSAN storage ids carry it too ("vsan:..."). */
   public static final String GLOBAL_VSAN_NAMESPACE = "VSAN";

   private CommonConstants() {
   }
}
