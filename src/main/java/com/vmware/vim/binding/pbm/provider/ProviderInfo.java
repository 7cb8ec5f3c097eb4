package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A provider registered with PBM: its unique id, the location of the server that serves it, its
 * name and the reference of its managed object.
 */
public class ProviderInfo extends DataObject {
   /**
    * Kept fixed so serialized instances stay readable while the fields stay the same.
    */
   private static final long serialVersionUID = 1L;

   private String uniqueId;
   private String location;
   private String name;
   /**
    * Reference to the provider's own managed object, as opposed to the server location in
    * location.
    */
   private ManagedObjectReference provider;

   /**
    * Leaves all four fields null; the four-argument constructor is the one that fills them.
    */
   public ProviderInfo() {
   }

   public ProviderInfo(String uniqueId, String location, String name,
         ManagedObjectReference provider) {
      this.uniqueId = uniqueId;
      this.location = location;
      this.name = name;
      this.provider = provider;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public String getLocation() {
      return location;
   }

   public String getName() {
      return name;
   }

   public ManagedObjectReference getProvider() {
      return provider;
   }
}
