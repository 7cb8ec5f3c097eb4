/* Stand-in for the storage-common one-value result summary that a time counter logs. */
package com.vmware.vim.storage.common.task;

public class SingleResultSummary<T> {
   private final String _what;
   private volatile T _value;

   private SingleResultSummary(String what) {
      _what = what;
   }

   public static <T> SingleResultSummary<T> createProcessedResultSummary(String what) {
      return new SingleResultSummary<>(what);
   }

   public void setResultValue(T value) {
      _value = value;
   }

   @Override
   public String toString() {
      return "processed " + _what + ": " + _value;
   }
}
