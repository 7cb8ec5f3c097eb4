/* Stand-in for the vim host ConfigManager data object: the references of a host's managers. */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigManager extends DataObject {
   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference vsanInternalSystem;

   public ConfigManager(ManagedObjectReference vsanInternalSystem) {
      this.vsanInternalSystem = vsanInternalSystem;
   }

   public ManagedObjectReference getVsanInternalSystem() {
      return vsanInternalSystem;
   }
}
