/* Stand-in for the SMS VASA provider info: the id, URL, namespace and VASA version of a registered provider. */
package com.vmware.vim.binding.sms.provider;

public class VasaProviderInfo {
   private final String _uid;
   private final String _url;
   private final String _namespace;
   private final String _vasaVersion;

   public VasaProviderInfo(String uid, String url, String namespace, String vasaVersion) {
      _uid = uid;
      _url = url;
      _namespace = namespace;
      _vasaVersion = vasaVersion;
   }

   public String getUid() {
      return _uid;
   }

   public String getUrl() {
      return _url;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getVasaVersion() {
      return _vasaVersion;
   }
}
