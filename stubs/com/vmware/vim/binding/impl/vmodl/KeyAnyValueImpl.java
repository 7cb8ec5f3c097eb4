/* Stand-in for the VMODL key/any-value pair data object implementation. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class KeyAnyValueImpl extends KeyAnyValue {
   private static final long serialVersionUID = 1L;
}
