/*
 * Base for compliance tasks that run on an executor. submit wraps the task in the current
 * operation context as a CHILD submission and keeps the resulting Future.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public abstract class BaseComplianceTask implements Runnable {
   private static final Logger _logger =
         SPSLoggerFactory.getLogger(BaseComplianceTask.class);

   protected Future _future;
   protected Throwable _error;

   public Future getFuture() {
      return _future;
   }

   public void submit(ExecutorService executor, boolean isUserTask) {
      _logger.debug("Task submitted to Executor service  {}", this);
      // _future stays null until submit runs, so getFuture returns null before submission. A
      // second submit replaces the stored Future.
      _future = executor.submit(TaskDecoratorUtil.wrapOpContext(this,
            TaskSubmitType.CHILD, null));
   }
}
