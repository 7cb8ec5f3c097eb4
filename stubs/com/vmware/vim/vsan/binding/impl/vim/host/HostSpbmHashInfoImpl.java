/* Stand-in for the vSAN host binding implementation of HostSpbmHashInfo. */
package com.vmware.vim.vsan.binding.impl.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmHashInfo;

public class HostSpbmHashInfoImpl extends DataObject implements HostSpbmHashInfo {
   private static final long serialVersionUID = 1L;

   private String policyInfoHash;
   private String datastoreInfoHash;

   @Override
   public String getPolicyInfoHash() {
      return policyInfoHash;
   }

   @Override
   public void setPolicyInfoHash(String policyInfoHash) {
      this.policyInfoHash = policyInfoHash;
   }

   @Override
   public String getDatastoreInfoHash() {
      return datastoreInfoHash;
   }

   @Override
   public void setDatastoreInfoHash(String datastoreInfoHash) {
      this.datastoreInfoHash = datastoreInfoHash;
   }
}
