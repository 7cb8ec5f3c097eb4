/* Stand-in for the SMS VASA client: only its protocol versions (version1 = VASA 1.0, version2 = 1.5, version3 = 2.0, version4 = 3.0). */
package com.vmware.vim.sms.client;

public class VasaClient {
   public enum Version {
      version1,
      version2,
      version3,
      version4
   }
}
