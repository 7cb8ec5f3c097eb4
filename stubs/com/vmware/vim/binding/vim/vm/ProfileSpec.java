/* Stand-in for the vim ProfileSpec data object: the base of the storage profile specs of a VM or disk. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ProfileSpec extends DataObject {
   private static final long serialVersionUID = 1L;
}
