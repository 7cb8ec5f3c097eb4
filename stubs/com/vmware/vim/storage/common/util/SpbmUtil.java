/* Stand-in for the storage-common SPBM helper: names derived from provider data. */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;

import java.io.InvalidClassException;
import java.io.InputStream;

public final class SpbmUtil {
   private static final String LEGACY_SCHEMA_SUFFIX = ".VASA10";

   private SpbmUtil() {
   }

   /** The namespace of the schema built for a VASA 1.0 provider of the namespace. */
   public static String getSchemaNamespaceForLegacyProvider(String namespace) {
      return namespace + LEGACY_SCHEMA_SUFFIX;
   }

   /** Whether the exception or one of its causes is an InvalidClassException. */
   public static boolean isInvalidClassException(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause()) {
         if (t instanceof InvalidClassException) {
            return true;
         }
      }
      return false;
   }

   /**
    * The raw serialized value kept by the KV unmarshal failure among the exception and its
    * causes, or null when there is none.
    */
   public static InputStream getInputStreamFromException(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause()) {
         if (t instanceof KvValueUnmarshalException) {
            return ((KvValueUnmarshalException) t).getInputStream();
         }
      }
      return null;
   }

   /**
    * Brings the localizable messages of a fault read with an old serialVersionUID to the current
    * class; the stand-in MethodFault carries its message as a plain string, so there is nothing
    * to convert.
    */
   public static void updateLocalizableMessage(MethodFault fault) {
   }
}
