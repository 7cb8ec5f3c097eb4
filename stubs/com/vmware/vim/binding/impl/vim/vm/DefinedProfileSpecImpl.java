/* Stand-in for the vim DefinedProfileSpec data object implementation. */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

public class DefinedProfileSpecImpl extends DefinedProfileSpec {
   private static final long serialVersionUID = 1L;
}
