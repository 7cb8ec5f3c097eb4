/* Stand-in for the storage-common settings: read from the class-path file storage-common.properties. */
package com.vmware.vim.storage.common.util;

public final class CommonConfiguration {
   private static final PropertiesWrapper _properties =
         new PropertiesWrapper("storage-common.properties");

   private CommonConfiguration() {
   }

   public static int getDbQueryPageSizeOfAssociation() {
      return _properties.getIntProperty("db.queryPageSize.association", 1000);
   }
}
