/* Stand-in for the storage-common logger factory: hands out slf4j loggers (bound to reload4j). */
package com.vmware.vim.storage.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SPSLoggerFactory {
   private SPSLoggerFactory() {
   }

   public static Logger getLogger(Class<?> clazz) {
      return LoggerFactory.getLogger(clazz);
   }
}
