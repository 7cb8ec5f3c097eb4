/* Stand-in for the SMS VASA document constants: the namespace of the vSAN provider. */
package com.vmware.vim.sms.provider.vasa.doc;

public final class DocumentConstants {
   public static final String VSAN_PROVIDER_NAMESPACE = "VSAN";

   private DocumentConstants() {
   }
}
