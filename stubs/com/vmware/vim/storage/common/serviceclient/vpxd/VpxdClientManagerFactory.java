/* Stand-in for the factory of per-session vCenter clients (the activation validator takes one). */
package com.vmware.vim.storage.common.serviceclient.vpxd;

public class VpxdClientManagerFactory {
}
