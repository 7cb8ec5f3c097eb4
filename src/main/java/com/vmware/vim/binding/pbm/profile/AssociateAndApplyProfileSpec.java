/*
 * Holds an entity reference and the profile spec to apply to it; both are set only by the
 * constructor, so the no-argument constructor leaves them null with no setter to fill them.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A policy to associate with an entity (a vSAN object) and apply to it.
 */
public class AssociateAndApplyProfileSpec extends DataObject {
   private static final long serialVersionUID = 1L;

   private ServerObjectRef entity;
   private ProfileSpec profile;

   public AssociateAndApplyProfileSpec() {
   }

   /**
    * Stores both references as given, without checks.
    */
   public AssociateAndApplyProfileSpec(ServerObjectRef entity, ProfileSpec profile) {
      this.entity = entity;
      this.profile = profile;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public ProfileSpec getProfile() {
      return profile;
   }
}
