/*
 * Stand-in for the SPS log4j appender: a rolling file appender that starts its file anew rather
 * than appending to it. Without a File option (as in the shipped log4j.properties) it writes to
 * the console.
 */
package com.vmware.log4j.appender;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.RollingFileAppender;

public class NonAppendingRollingFileAppender extends RollingFileAppender {
   public NonAppendingRollingFileAppender() {
      setAppend(false);
   }

   @Override
   public void activateOptions() {
      if (getFile() != null) {
         super.activateOptions();
         return;
      }
      // The console stream stays open when the appender is closed.
      setWriter(new OutputStreamWriter(new FilterOutputStream(System.out) {
         @Override
         public void close() throws IOException {
            flush();
         }
      }));
   }
}
