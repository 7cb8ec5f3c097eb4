/* Stand-in for the storage-common VC query constants: the host power states of VC. */
package com.vmware.vim.storage.common.vc;

public final class VcQueryConstants {
   public static final String HOST_POWERED_ON = "poweredOn";
   public static final String HOST_POWERED_OFF = "poweredOff";

   private VcQueryConstants() {
   }
}
