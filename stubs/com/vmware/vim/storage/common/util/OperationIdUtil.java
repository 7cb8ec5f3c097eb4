/* Stand-in for the storage-common operation id helper: tags the main thread's log context with an op id. */
package com.vmware.vim.storage.common.util;

import java.util.UUID;

import org.apache.log4j.MDC;

public final class OperationIdUtil {
   public static final String OP_ID_KEY = "opId";

   private OperationIdUtil() {
   }

   public static void setMainThreadOpId() {
      MDC.put(OP_ID_KEY, "main-" + UUID.randomUUID().toString().substring(0, 8));
   }
}
