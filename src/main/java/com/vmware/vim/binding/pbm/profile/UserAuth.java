package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The user on whose behalf a profile operation runs.
 */
public class UserAuth extends DataObject {
   /**
    * Declares no fields of its own beyond those of DataObject.
    */
   private static final long serialVersionUID = 1L;
}
