/* Stand-in for the storage-common time counter: logs how long a block took, at the level given. */
package com.vmware.vim.storage.common.util;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

import com.vmware.vim.storage.common.task.SingleResultSummary;

public class SimpleTimeCounter implements AutoCloseable {
   private final String _name;
   private final Logger _logger;
   private final Level _level;
   private final SingleResultSummary<?> _summary;
   private final String _format;
   private final Object[] _args;
   private final long _start = System.nanoTime();

   public SimpleTimeCounter(String name, Logger logger, Level level) {
      this(name, logger, level, null, null);
   }

   public SimpleTimeCounter(String name, Logger logger, Level level, String format, Object... args) {
      this(name, logger, level, null, format, args);
   }

   public SimpleTimeCounter(String name, Logger logger, Level level,
         SingleResultSummary<?> summary, String format, Object... args) {
      _name = name;
      _logger = logger;
      _level = level;
      _summary = summary;
      _format = format;
      _args = args;
   }

   @Override
   public void close() {
      String message = _name + " took " + (System.nanoTime() - _start) / 1_000_000 + " ms"
            + (_summary == null ? "" : ", " + _summary)
            + (_format == null ? "" : " (" + MessageFormatter.arrayFormat(_format, _args).getMessage() + ")");
      if (_level.isGreaterOrEqual(Level.INFO)) {
         _logger.info(message);
      } else if (_level == Level.DEBUG) {
         _logger.debug(message);
      } else {
         _logger.trace(message);
      }
   }
}
