/* Stand-in for the storage-common datastore details of a VC query: the URL and storage ids of a datastore. */
package com.vmware.vim.storage.common.vc;

import java.util.List;

public class DatastoreDetails {
   private final String datastoreUrl;
   private final List<String> storageIds;

   public DatastoreDetails(String datastoreUrl, List<String> storageIds) {
      this.datastoreUrl = datastoreUrl;
      this.storageIds = storageIds;
   }

   public String getDatastoreUrl() {
      return datastoreUrl;
   }

   public List<String> getStorageIds() {
      return storageIds;
   }
}
