/* Stand-in for the storage-common retry delay: a fixed pause between attempts. */
package com.vmware.vim.storage.common.task.delay;

import java.time.Duration;

public class Delay {
   private final Duration _pause;

   public Delay(Duration pause) {
      _pause = pause;
   }

   /** Waits the pause before the next attempt. */
   public void await() throws InterruptedException {
      Thread.sleep(_pause.toMillis());
   }
}
