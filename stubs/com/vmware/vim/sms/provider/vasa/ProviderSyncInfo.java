/* Stand-in for the SMS provider sync info: which VASA provider (id, URL, namespace, VASA version) was synced. */
package com.vmware.vim.sms.provider.vasa;

public class ProviderSyncInfo {
   private final String _providerId;
   private final String _providerUrl;
   private final String _namespace;
   private final String _providerVasaVersion;

   public ProviderSyncInfo(String providerId, String providerUrl, String namespace,
         String providerVasaVersion) {
      _providerId = providerId;
      _providerUrl = providerUrl;
      _namespace = namespace;
      _providerVasaVersion = providerVasaVersion;
   }

   public String getProviderId() {
      return _providerId;
   }

   public String getProviderUrl() {
      return _providerUrl;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getProviderVasaVersion() {
      return _providerVasaVersion;
   }

   @Override
   public String toString() {
      return "ProviderSyncInfo{providerId=" + _providerId + ", url=" + _providerUrl
            + ", namespace=" + _namespace + ", vasaVersion=" + _providerVasaVersion + "}";
   }
}
