/* Stand-in for the SMS validation request: the provider a validator is asked about. */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;

public class ValidationRequest {
   private final ProviderSyncInfo _providerSyncInfo;

   public ValidationRequest(ProviderSyncInfo providerSyncInfo) {
      _providerSyncInfo = providerSyncInfo;
   }

   public ProviderSyncInfo getProviderSyncInfo() {
      return _providerSyncInfo;
   }
}
