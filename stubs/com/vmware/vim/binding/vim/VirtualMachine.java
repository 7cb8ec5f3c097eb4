/* Stand-in for the vim virtual machine managed object (its type name is used). */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VirtualMachine extends ManagedObject {
}
