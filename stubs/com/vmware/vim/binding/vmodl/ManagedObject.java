/* Stand-in for the VMODL managed object: every managed object knows its own reference. */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
   ManagedObjectReference _getRef();
}
