/* Stand-in for the VMODL type name implementation. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;

public class TypeNameImpl extends TypeName {
   private static final long serialVersionUID = 1L;

   public TypeNameImpl(String name) {
      super(name);
   }
}
