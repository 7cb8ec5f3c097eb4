/* Stand-in for the VMODL type name: the WSDL name of a type. */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public class TypeName implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;

   public TypeName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }
}
