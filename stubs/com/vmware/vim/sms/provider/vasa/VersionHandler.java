/* Stand-in for the SMS VASA version handler: the protocol version of a provider's VASA version number. */
package com.vmware.vim.sms.provider.vasa;

import com.vmware.vim.sms.client.VasaClient;

public final class VersionHandler {
   private static final float[] VASA_VERSIONS = { 1.0f, 1.5f, 2.0f, 3.0f };

   private VersionHandler() {
   }

   /** The highest protocol version at or below the number (1.5 gives version2), null below 1.0. */
   public static VasaClient.Version getVasaVersion(Float vasaVersion) {
      VasaClient.Version result = null;
      for (int i = 0; i < VASA_VERSIONS.length; i++) {
         if (vasaVersion >= VASA_VERSIONS[i]) {
            result = VasaClient.Version.values()[i];
         }
      }
      return result;
   }
}
