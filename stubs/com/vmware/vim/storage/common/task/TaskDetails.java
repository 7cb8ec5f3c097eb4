/* Stand-in for the storage-common schedule of a task: kind, short name, initial delay, interval. */
package com.vmware.vim.storage.common.task;

import java.time.Duration;

import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

public class TaskDetails {
   private final TaskSubmitType _type;
   private final String _name;
   private final Duration _initialDelay;
   private final Duration _interval;

   public TaskDetails(TaskSubmitType type, String name, Duration initialDelay, Duration interval) {
      _type = type;
      _name = name;
      _initialDelay = initialDelay;
      _interval = interval;
   }

   public TaskSubmitType getType() {
      return _type;
   }

   public String getName() {
      return _name;
   }

   public Duration getInitialDelay() {
      return _initialDelay;
   }

   /** Zero: the task runs once. */
   public Duration getInterval() {
      return _interval;
   }
}
