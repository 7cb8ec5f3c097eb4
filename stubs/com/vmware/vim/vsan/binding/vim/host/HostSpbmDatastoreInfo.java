/* Stand-in for the vSAN host binding data object: the SPBM information of one datastore pushed to a host. */
package com.vmware.vim.vsan.binding.vim.host;

public interface HostSpbmDatastoreInfo {
   String getDatastoreUrl();

   void setDatastoreUrl(String datastoreUrl);

   String getNamespace();

   void setNamespace(String namespace);

   String getDefaultProfileId();

   void setDefaultProfileId(String defaultProfileId);
}
