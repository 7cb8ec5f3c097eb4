package com.vmware.pbm.util;

import com.vmware.pbm.util.ThreadPoolFactory.ThreadPoolTypeEnum;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs the asynchronous tasks of PBM on the shared PROFILE thread pool.
 */
public class PbmTaskExecutor {

   /**
    * Submits the task; it runs on a pool thread and its outcome is in the returned future.
    */
   public <T> Future<T> submitTask(Callable<T> task) {
      // The pool is looked up on every call, so each task goes to whatever pool getThreadPool
      // returns at submission.
      return ThreadPoolFactory.getThreadPool(ThreadPoolTypeEnum.PROFILE).submit(task);
   }
}
