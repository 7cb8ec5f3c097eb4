package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The use of one resource of a hub that a placement would make.
 */
public class ResourceUtilization extends DataObject {
   /**
    * Declares no fields, so all instances are alike unless a subclass adds some.
    */
   private static final long serialVersionUID = 1L;
}
