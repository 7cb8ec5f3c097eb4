/* Stand-in for the storage-common vCenter service content helper: the managers of the VC stand-in. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.storage.common.vc.VcStandIn;

public class VpxdServiceContentHelper {
   private final VcStandIn _vc;

   public VpxdServiceContentHelper(VcStandIn vc) {
      _vc = vc;
   }

   public VStorageObjectManager getVStorageObjectManager() {
      return new VStorageObjectManager(_vc);
   }
}
