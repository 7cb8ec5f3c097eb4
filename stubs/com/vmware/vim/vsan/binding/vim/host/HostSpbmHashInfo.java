/* Stand-in for the vSAN host binding data object: the hashes of the policies and datastore info a host holds. */
package com.vmware.vim.vsan.binding.vim.host;

public interface HostSpbmHashInfo {
   String getPolicyInfoHash();

   void setPolicyInfoHash(String policyInfoHash);

   String getDatastoreInfoHash();

   void setDatastoreInfoHash(String datastoreInfoHash);
}
