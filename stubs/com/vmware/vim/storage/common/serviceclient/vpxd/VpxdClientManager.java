/* Stand-in for the vCenter (vpxd) client: works against the VC stand-in inventory. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.storage.common.vc.VcStandInClient;

public class VpxdClientManager extends VcStandInClient {
   public String getVcServerGuid() {
      return connection().getVcGuid();
   }

   /** The VC managers; the stand-in VC is always reachable. */
   public VpxdServiceContentHelper getServiceContentHelper() throws VpxdException {
      return new VpxdServiceContentHelper(connection());
   }
}
