package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * An association change telling that an entity is associated with a profile.
 */
public class AssociateOp extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * No getter exists for the entity, so only the profile can be read back from an instance.
    */
   private ServerObjectRef entity;
   private ProfileId profile;

   public AssociateOp() {
   }

   public AssociateOp(ServerObjectRef entity, ProfileId profile) {
      this.entity = entity;
      this.profile = profile;
   }

   public ProfileId getProfile() {
      return profile;
   }
}
