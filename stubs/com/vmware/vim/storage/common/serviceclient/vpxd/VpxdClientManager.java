/* Stand-in for the vCenter (vpxd) client: works against the VC stand-in inventory. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import com.vmware.vim.storage.common.vc.VcStandInClient;

public class VpxdClientManager extends VcStandInClient {
   public String getVcServerGuid() {
      return connection().getVcGuid();
   }

   /** The managers of the connected VC; a client not connected yet is a VpxdException. */
   public VpxdServiceContentHelper getServiceContentHelper() throws VpxdException {
      try {
         return new VpxdServiceContentHelper(connection());
      } catch (IllegalStateException e) {
         throw new VpxdException("Not connected to vCenter", e);
      }
   }
}
