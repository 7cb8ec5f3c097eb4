/* Stand-in for the vSAN host binding implementation of HostSpbmPolicyInfo. */
package com.vmware.vim.vsan.binding.impl.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

public class HostSpbmPolicyInfoImpl extends DataObject implements HostSpbmPolicyInfo {
   private static final long serialVersionUID = 1L;

   private String policyId;
   private String policyBlob;

   @Override
   public String getPolicyId() {
      return policyId;
   }

   @Override
   public void setPolicyId(String policyId) {
      this.policyId = policyId;
   }

   @Override
   public String getPolicyBlob() {
      return policyBlob;
   }

   @Override
   public void setPolicyBlob(String policyBlob) {
      this.policyBlob = policyBlob;
   }
}
