/* Stand-in for the vim DefaultProfileSpec data object implementation. */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;

public class DefaultProfileSpecImpl extends DefaultProfileSpec {
   private static final long serialVersionUID = 1L;
}
