/*
 * Stand-in for the storage-common task decorators: the operation context of a task is its thread
 * name (the caller's, for a CHILD task); the retrier calls a task until it passes.
 */
package com.vmware.vim.storage.common.task;

import java.util.concurrent.Callable;

import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

public final class TaskDecoratorUtil {
   private TaskDecoratorUtil() {
   }

   public static Runnable wrapOpContext(Runnable task, TaskSubmitType type, Object context) {
      String opId = opId(type);
      return () -> {
         String name = Thread.currentThread().getName();
         Thread.currentThread().setName(opId);
         try {
            task.run();
         } finally {
            Thread.currentThread().setName(name);
         }
      };
   }

   public static <T> Callable<T> wrapOpContext(Callable<T> task, TaskSubmitType type) {
      String opId = opId(type);
      return () -> {
         String name = Thread.currentThread().getName();
         Thread.currentThread().setName(opId);
         try {
            return task.call();
         } finally {
            Thread.currentThread().setName(name);
         }
      };
   }

   /** Calls the task up to maxAttempts times, pausing between attempts; the last failure is thrown. */
   public static <T> Callable<T> wrapRetrier(Callable<T> task, int maxAttempts, Delay delay) {
      return () -> {
         for (int attempt = 1; ; attempt++) {
            try {
               return task.call();
            } catch (Exception e) {
               if (attempt >= maxAttempts) {
                  throw e;
               }
               delay.await();
            }
         }
      };
   }

   private static String opId(TaskSubmitType type) {
      return type == TaskSubmitType.CHILD ? Thread.currentThread().getName() + "-child" : type.name();
   }
}
