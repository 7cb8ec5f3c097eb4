package com.vmware.vim.binding.pbm.profile;

/**
 * Types of resources profiles apply to.
 */
public enum ResourceTypeEnum {
   /**
    * The only value; ResourceType holds it as text, so pass its name().
    */
   STORAGE
}
