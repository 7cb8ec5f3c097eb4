/* Stand-in for the storage-common SPBM helper: names derived from provider data. */
package com.vmware.vim.storage.common.util;

public final class SpbmUtil {
   private static final String LEGACY_SCHEMA_SUFFIX = ".VASA10";

   private SpbmUtil() {
   }

   /** The namespace of the schema built for a VASA 1.0 provider of the namespace. */
   public static String getSchemaNamespaceForLegacyProvider(String namespace) {
      return namespace + LEGACY_SCHEMA_SUFFIX;
   }
}
