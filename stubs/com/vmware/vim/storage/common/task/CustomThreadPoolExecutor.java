/* Stand-in for the storage-common bounded executor: a named ThreadPoolExecutor over a bounded queue. */
package com.vmware.vim.storage.common.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class CustomThreadPoolExecutor {
   private CustomThreadPoolExecutor() {
   }

   public static ExecutorService newCustomExecutor(int corePoolSize, int maxPoolSize,
         int keepAliveSeconds, int queueSize, String name) {
      AtomicInteger count = new AtomicInteger();
      ThreadFactory threadFactory = runnable -> {
         Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      };
      return new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maxPoolSize),
            keepAliveSeconds, TimeUnit.SECONDS, new ArrayBlockingQueue<>(Math.max(1, queueSize)),
            threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
   }
}
