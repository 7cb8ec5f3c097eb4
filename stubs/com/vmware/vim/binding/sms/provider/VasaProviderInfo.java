/* Stand-in for the SMS VASA provider info: the id, URL, namespace, VASA version and category of a registered provider. */
package com.vmware.vim.binding.sms.provider;

import java.io.Serializable;

public class VasaProviderInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Internal providers (vSAN, IO filters) come with vCenter; external ones are registered. */
   public enum Category {
      internal,
      external
   }

   private String _uid;
   private String _url;
   private String _namespace;
   private String _vasaVersion;
   private String _category;

   /** For the Castor unmarshaller, which fills the fields through the setters. */
   public VasaProviderInfo() {
   }

   public VasaProviderInfo(String uid, String url, String namespace, String vasaVersion) {
      _uid = uid;
      _url = url;
      _namespace = namespace;
      _vasaVersion = vasaVersion;
   }

   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }

   public String getUrl() {
      return _url;
   }

   public void setUrl(String url) {
      _url = url;
   }

   public String getNamespace() {
      return _namespace;
   }

   public void setNamespace(String namespace) {
      _namespace = namespace;
   }

   public String getVasaVersion() {
      return _vasaVersion;
   }

   public void setVasaVersion(String vasaVersion) {
      _vasaVersion = vasaVersion;
   }

   public String getCategory() {
      return _category;
   }

   public void setCategory(String category) {
      _category = category;
   }

   @Override
   public String toString() {
      return "VasaProviderInfo[" + _uid + ", " + _url + ", " + _namespace + ", " + _vasaVersion
            + ", " + _category + "]";
   }
}
