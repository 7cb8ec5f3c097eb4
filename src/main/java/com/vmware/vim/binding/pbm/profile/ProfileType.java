package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A kind of profile a provider serves, such as "CapabilityBased".
 */
public class ProfileType extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * No getter or setter exists; only the constructor sets the id.
    */
   private String uniqueId;

   public ProfileType() {
   }

   public ProfileType(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
