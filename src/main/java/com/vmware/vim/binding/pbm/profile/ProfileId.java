/*
 * Wraps the unique id string of a profile; the field is public, so it can be set directly as well
 * as by the constructor.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Identifier of a storage profile.
 */
public class ProfileId extends DataObject {
   private static final long serialVersionUID = 1L;

   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }
}
