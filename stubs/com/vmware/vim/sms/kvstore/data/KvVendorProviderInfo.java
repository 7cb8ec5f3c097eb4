/* Stand-in for the SMS KV record of a registered VASA provider: its info and the moId of its managed object. */
package com.vmware.vim.sms.kvstore.data;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.io.Serializable;

public class KvVendorProviderInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private final VasaProviderInfo vasaProviderInfo;
   private final String moId;
   private final String certificate;

   /**
    * @param certificate the provider's certificate (PEM), null when not known
    */
   public KvVendorProviderInfo(VasaProviderInfo vasaProviderInfo, String moId, String certificate) {
      this.vasaProviderInfo = vasaProviderInfo;
      this.moId = moId;
      this.certificate = certificate;
   }

   public VasaProviderInfo getVasaProviderInfo() {
      return vasaProviderInfo;
   }

   @Override
   public String toString() {
      return "KvVendorProviderInfo[" + moId + ", " + vasaProviderInfo + "]";
   }
}
