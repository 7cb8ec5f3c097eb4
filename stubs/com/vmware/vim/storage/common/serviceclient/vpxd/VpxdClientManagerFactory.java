/* Stand-in for the factory of per-session vCenter clients: every client reaches the VC stand-in. */
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdClientManagerFactory {
   public VpxdClientManager create() {
      VpxdClientManager client = new VpxdClientManager();
      client.initialize();
      return client;
   }
}
