package com.vmware.sps.util;

import com.vmware.vim.storage.common.vc.VcInventoryUtil;

/**
 * VC managed object type names used by the storage policy service.
 */
public final class CommonVpxType {
   /**
    * Taken from the VC inventory type names, so the strings match the ones VC uses.
    */
   public static final String DATASTORE_TYPE = VcInventoryUtil.Type.Datastore.toString();
   public static final String VM_TYPE = VcInventoryUtil.Type.VirtualMachine.toString();

   private CommonVpxType() {
   }
}
