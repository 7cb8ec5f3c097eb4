package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The type of a capability property, by name (such as a BuiltinTypesEnum value).
 */
public class TypeInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private String typeName;

   public TypeInfo() {
   }

   /**
    * The name is stored unchecked, and there is no getter.
    */
   public TypeInfo(String typeName) {
      this.typeName = typeName;
   }
}
