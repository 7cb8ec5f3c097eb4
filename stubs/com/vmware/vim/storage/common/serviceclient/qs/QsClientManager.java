/* Stand-in for the inventory query service client: works against the VC stand-in inventory. */
package com.vmware.vim.storage.common.serviceclient.qs;

import com.vmware.vim.storage.common.vc.VcStandInClient;

public class QsClientManager extends VcStandInClient {
}
