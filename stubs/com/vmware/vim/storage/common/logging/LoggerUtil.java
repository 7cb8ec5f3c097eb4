/* Stand-in for the storage-common logging helper. */
package com.vmware.vim.storage.common.logging;

import org.apache.log4j.Level;

public final class LoggerUtil {
   private LoggerUtil() {
   }

   /** Without a level, an object logs all of itself, as its plain toString() would. */
   public static boolean requiresDefaultToString(Level level) {
      return level == null;
   }
}
