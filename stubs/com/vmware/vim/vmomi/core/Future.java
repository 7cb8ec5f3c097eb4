/* Stand-in for the VMOMI result future: a method sets its result or its fault on it. */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {
   void set(T result);

   void set();

   void setException(Exception fault);
}
