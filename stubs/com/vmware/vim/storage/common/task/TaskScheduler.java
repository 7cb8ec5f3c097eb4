/*
 * Stand-in for the storage-common task scheduler: runs each task after its initial delay, then
 * every interval (once when the interval is zero), on daemon threads, until shutdown().
 */
package com.vmware.vim.storage.common.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
   /** A task that knows its own schedule. */
   public interface ScheduledRunnable extends Runnable {
      TaskDetails getTaskDetails();
   }

   private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(2, r -> {
      Thread thread = new Thread(r, "TaskScheduler");
      thread.setDaemon(true);
      return thread;
   });

   public void scheduleTask(ScheduledRunnable task) {
      scheduleTask(task, task.getTaskDetails());
   }

   public void scheduleTask(Runnable task, TaskDetails details) {
      long delay = details.getInitialDelay().toMillis();
      long interval = details.getInterval().toMillis();
      Runnable named = TaskDecoratorUtil.wrapOpContext(task, details.getType(), null);
      if (interval == 0) {
         _executor.schedule(named, delay, TimeUnit.MILLISECONDS);
      } else {
         _executor.scheduleWithFixedDelay(named, delay, interval, TimeUnit.MILLISECONDS);
      }
   }

   public void shutdown() {
      _executor.shutdownNow();
   }
}
