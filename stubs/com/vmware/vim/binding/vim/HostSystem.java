/* Stand-in for the vim HostSystem managed object: the managers of a host. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface HostSystem extends ManagedObject {
   ConfigManager getConfigManager();
}
