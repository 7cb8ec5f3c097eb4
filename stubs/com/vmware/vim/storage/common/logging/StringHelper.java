/* Stand-in for the storage-common text builder of Loggable objects: "Name{a=1, b=Nested{...}}". */
package com.vmware.vim.storage.common.logging;

import java.util.Arrays;

import org.apache.log4j.Level;

public class StringHelper {
   private final StringBuilder _text;
   private final int _depth;
   private final Level _level;
   private boolean _first = true;

   public StringHelper(Class<?> type, int depth, Level level) {
      _text = new StringBuilder(type.getSimpleName()).append('{');
      _depth = depth;
      _level = level;
   }

   public StringHelper add(String name, Object value) {
      if (!_first) {
         _text.append(", ");
      }
      _first = false;
      _text.append(name).append('=');
      if (value instanceof Loggable) {
         _text.append(((Loggable) value).toString(_depth + 1, _level));
      } else if (value instanceof Object[]) {
         _text.append(Arrays.deepToString((Object[]) value));
      } else {
         _text.append(value);
      }
      return this;
   }

   @Override
   public String toString() {
      return _text + "}";
   }
}
