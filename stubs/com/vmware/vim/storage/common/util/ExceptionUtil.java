/* Stand-in for the storage-common exception helper: builds and converts VMODL faults. */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.ExecutionException;

public final class ExceptionUtil {
   private ExceptionUtil() {
   }

   /** An InvalidArgument fault naming the invalid property, with the message. */
   public static InvalidArgument createInvalidArgumentException(String message,
         String invalidProperty) {
      InvalidArgument fault = new InvalidArgument(invalidProperty);
      fault.setMessage(message);
      return fault;
   }

   /**
    * The exception itself when it already is of the fault type; otherwise a new fault of that type
    * (built with its no-argument constructor) carrying the message and, as cause, the exception.
    */
   public static <T extends MethodFault> T convertToFaultType(Exception ex, Class<T> faultType) {
      if (faultType.isInstance(ex)) {
         return faultType.cast(ex);
      }
      T fault;
      try {
         fault = faultType.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create fault " + faultType.getName(), e);
      }
      if (ex != null) {
         fault.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
         fault.initCause(ex);
      }
      return fault;
   }

   /** The exception converted to the fault type (see convertToFaultType). */
   public static <T extends MethodFault> T convertException(Exception ex, Class<T> faultType) {
      return convertToFaultType(ex, faultType);
   }

   /** Fails the future with the exception converted to the fault type. */
   public static void setFutureException(Exception ex, Future<?> future,
         Class<? extends MethodFault> faultType) {
      future.setException(convertToFaultType(ex, faultType));
   }

   /** The cause of the execution exception when it is an exception; the exception itself otherwise. */
   public static Exception unwrapExecutionException(ExecutionException e) {
      return e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
   }

   /** A PBMFault with the message. */
   public static PBMFault createPbmFault(String message) {
      PBMFault fault = new PBMFault();
      fault.setMessage(message);
      return fault;
   }

   /** Fails the future with the exception converted to a MethodFault. */
   public static void setFutureException(Exception ex, Future<?> future) {
      setFutureException(ex, future, MethodFault.class);
   }

   /** Each exception converted to the fault type (see convertToFaultType). */
   public static Exception[] convertExceptionStack(Exception[] exceptions,
         Class<? extends MethodFault> faultType) {
      Exception[] result = new Exception[exceptions.length];
      for (int i = 0; i < exceptions.length; i++) {
         result[i] = convertToFaultType(exceptions[i], faultType);
      }
      return result;
   }
}
