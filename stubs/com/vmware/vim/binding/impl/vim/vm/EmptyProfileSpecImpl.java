/* Stand-in for the vim EmptyProfileSpec data object implementation. */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;

public class EmptyProfileSpecImpl extends EmptyProfileSpec {
   private static final long serialVersionUID = 1L;
}
