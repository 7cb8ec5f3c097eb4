/* Stand-in for the vSAN host binding implementation of HostSpbmDatastoreInfo. */
package com.vmware.vim.vsan.binding.impl.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;

public class HostSpbmDatastoreInfoImpl extends DataObject implements HostSpbmDatastoreInfo {
   private static final long serialVersionUID = 1L;

   private String datastoreUrl;
   private String namespace;
   private String defaultProfileId;

   @Override
   public String getDatastoreUrl() {
      return datastoreUrl;
   }

   @Override
   public void setDatastoreUrl(String datastoreUrl) {
      this.datastoreUrl = datastoreUrl;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   @Override
   public String getDefaultProfileId() {
      return defaultProfileId;
   }

   @Override
   public void setDefaultProfileId(String defaultProfileId) {
      this.defaultProfileId = defaultProfileId;
   }
}
