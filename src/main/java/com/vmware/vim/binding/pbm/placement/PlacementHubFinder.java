package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Managed object of a placement hub finder: the provider of the hubs of one category and type.
 */
public interface PlacementHubFinder extends Provider {

   /**
    * A registered hub finder: its provider info and the category and type of its hubs.
    */
   class Info extends ProviderInfo {
      private static final long serialVersionUID = 1L;

      /**
       * No setters exist, so category and type are fixed by the full constructor; the empty one
       * leaves them null.
       */
      private String hubCategory;
      private String hubType;

      public Info() {
      }

      public Info(String uniqueId, String location, String name, String hubCategory,
            String hubType, ManagedObjectReference provider) {
         // The provider parts go to ProviderInfo; only the category and type are kept here.
         super(uniqueId, location, name, provider);
         this.hubCategory = hubCategory;
         this.hubType = hubType;
      }

      public String getHubCategory() {
         return hubCategory;
      }

      public String getHubType() {
         return hubType;
      }
   }
}
