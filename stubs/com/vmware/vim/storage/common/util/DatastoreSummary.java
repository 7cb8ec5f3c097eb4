/* Stand-in for the storage-common datastore summary: name, type, capacity and free space (bytes). */
package com.vmware.vim.storage.common.util;

public class DatastoreSummary {
   private final String _dsName;
   private final String _dsType;
   private final long _capacity;
   private final long _freeSpace;

   public DatastoreSummary(String dsName, String dsType, long capacity, long freeSpace) {
      _dsName = dsName;
      _dsType = dsType;
      _capacity = capacity;
      _freeSpace = freeSpace;
   }

   public String getDsName() {
      return _dsName;
   }

   public String getDsType() {
      return _dsType;
   }

   public long getCapacity() {
      return _capacity;
   }

   public long getFreeSpace() {
      return _freeSpace;
   }
}
