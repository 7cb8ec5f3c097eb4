/* Stand-in for the vSAN host binding data object: one storage policy pushed to a host (its id and rules). */
package com.vmware.vim.vsan.binding.vim.host;

public interface HostSpbmPolicyInfo {
   String getPolicyId();

   void setPolicyId(String policyId);

   String getPolicyBlob();

   void setPolicyBlob(String policyBlob);
}
