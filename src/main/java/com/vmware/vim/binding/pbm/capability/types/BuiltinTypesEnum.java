package com.vmware.vim.binding.pbm.capability.types;

/**
 * Built-in property types; toString() equals name().
 */
public enum BuiltinTypesEnum {
   /**
    * TypeInfo takes the name as a string, for example XSD_STRING.name().
    */
   XSD_STRING
}
