/* Stand-in for the storage-common datastore types: the kinds of datastore VC reports. */
package com.vmware.vim.storage.common.util;

public enum DatastoreType {
   VMFS, NFS, NFS41, VSAN, VVOL, VSAND, PMEM;

   /** The type as VC reports it (the constant name). */
   public String getValue() {
      return name();
   }

   /** Whether the reported type is this one, ignoring case. */
   public boolean is(String type) {
      return name().equalsIgnoreCase(type);
   }

   /** Whether the reported type is object storage: vSAN, VVol or PMem. */
   public static boolean isObjectStorage(String type) {
      return VSAN.is(type) || VVOL.is(type) || PMEM.is(type);
   }
}
