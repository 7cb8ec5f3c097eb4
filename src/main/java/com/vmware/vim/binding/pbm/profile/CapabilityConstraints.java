package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Base of the constraints of a capability based profile.
 */
public class CapabilityConstraints extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Declares no fields; SubProfileCapabilityConstraints is a subclass that carries the rule sets.
    */
   public CapabilityConstraints() {
   }
}
