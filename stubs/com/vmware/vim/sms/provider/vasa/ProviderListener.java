/* Stand-in for the SMS provider listener: told when SMS syncs or removes a VASA provider. */
package com.vmware.vim.sms.provider.vasa;

public interface ProviderListener {
   void syncVasaProvider(ProviderSyncInfo vpSyncInfo);

   void removeVasaProvider(String providerId);
}
