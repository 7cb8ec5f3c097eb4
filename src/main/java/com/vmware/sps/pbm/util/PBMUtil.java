package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.vim.KeyValue;

/**
 * Static helpers of the storage policy service.
 */
public final class PBMUtil {

   private static final String DISK_KEY_SEPARATOR = ":";

   private static final String SCHEMA_ID_SEPARATOR = "_";

   private PBMUtil() {
   }

   /**
    * The id under which a capability schema is registered: its namespace and version, e.g.
    * "com.vmware.storageprofile.std_1.0". It starts with the namespace, as
    * Namespace.isIOFilterSchema expects.
    */
   public static String getSchemaId(String namespace, String version) {
      return namespace + SCHEMA_ID_SEPARATOR + version;
   }

   /**
    * The text form of a VMODL object, for logs: its type and field values.
    */
   public static String serializeObject(Object object) {
      return String.valueOf(object);
   }

   /**
    * Splits a virtual disk key "vmId:diskKey" (e.g. "vm-12:2000") at its first ':'.
    *
    * @return the VM id as key and the disk key as value
    * @throws IllegalArgumentException if the key is null or has no ':'
    */
   public static KeyValue parseVirtualDiskKey(String virtualDiskKey) {
      int index = virtualDiskKey == null ? -1 : virtualDiskKey.indexOf(DISK_KEY_SEPARATOR);
      if (index == -1) {
         throw new IllegalArgumentException("Invalid virtual disk key: " + virtualDiskKey);
      }
      return new KeyValue(virtualDiskKey.substring(0, index),
            virtualDiskKey.substring(index + DISK_KEY_SEPARATOR.length()));
   }
}
