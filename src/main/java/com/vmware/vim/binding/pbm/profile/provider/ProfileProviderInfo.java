package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A registered profile provider: its unique id, the location of the server that serves it, its
 * name, the profile types it serves and the reference of its managed object.
 */
public class ProfileProviderInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private String uniqueId;
   private String location;
   private String name;
   private ProfileType[] profileTypes;
   private ManagedObjectReference provider;

   public ProfileProviderInfo() {
   }

   public ProfileProviderInfo(String uniqueId, String location, String name,
         ProfileType[] profileTypes, ManagedObjectReference provider) {
      this.uniqueId = uniqueId;
      this.location = location;
      this.name = name;
      this.profileTypes = profileTypes;
      this.provider = provider;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public String getLocation() {
      return location;
   }

   public ManagedObjectReference getProvider() {
      return provider;
   }
}
