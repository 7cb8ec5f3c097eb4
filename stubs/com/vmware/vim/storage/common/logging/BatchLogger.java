/* Stand-in for the storage-common batch logger: logs a large set of keys in chunks of a given size. */
package com.vmware.vim.storage.common.logging;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class BatchLogger {
   private static final Logger log = SPSLoggerFactory.getLogger(BatchLogger.class);

   /** Logs the title with the number of keys, then the keys, batchSize keys a line. */
   public void log(String title, Collection<String> keys, int batchSize) {
      log.info("{}: {} keys", title, keys.size());
      int batch = 0;
      for (List<String> chunk : Iterables.partition(keys, batchSize)) {
         log.info("{} [{}]: {}", title, ++batch, chunk);
      }
   }
}
