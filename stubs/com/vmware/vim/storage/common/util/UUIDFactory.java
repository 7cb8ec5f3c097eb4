/* Stand-in for the storage-common UUID factory: random server GUIDs. */
package com.vmware.vim.storage.common.util;

import java.util.UUID;

public final class UUIDFactory {
   private UUIDFactory() {
   }

   public static class RandomSource {
      public String getServerGuid() {
         return UUID.randomUUID().toString();
      }
   }
}
