/* Stand-in for the vAPI tagging client: works against the VC stand-in inventory. */
package com.vmware.vim.storage.common.serviceclient.tag;

import com.vmware.vim.storage.common.vc.VcStandInClient;

public class TagClientManager extends VcStandInClient {
}
