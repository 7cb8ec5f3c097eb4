package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A registered profile provider: its unique id, the location of the server that serves it, its
 * name, the profile types it serves and the reference of its managed object.
 */
public class ProfileProviderInfo extends ProviderInfo {
   private static final long serialVersionUID = 1L;

   /**
    * Null when the object is built with the no-argument constructor.
    */
   private ProfileType[] profileTypes;

   public ProfileProviderInfo() {
   }

   public ProfileProviderInfo(String uniqueId, String location, String name,
         ProfileType[] profileTypes, ManagedObjectReference provider) {
      super(uniqueId, location, name, provider);
      // The array reference is stored as passed, not copied, so later changes to the caller's
      // array show through here.
      this.profileTypes = profileTypes;
   }
}
