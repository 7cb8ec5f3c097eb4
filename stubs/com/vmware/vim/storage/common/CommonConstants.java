/* Stand-in for the storage-common constants: names shared by the storage services. */
package com.vmware.vim.storage.common;

public final class CommonConstants {
   /** Schema namespace of the vSAN storage provider; vSAN storage ids carry it too ("vsan:..."). */
   public static final String GLOBAL_VSAN_NAMESPACE = "VSAN";

   /** Canonical ids ("namespace/capability/property") of the vSAN host affinity profile parameters. */
   public static final String VSAN_AFFINITY_CANONICALID = "VSAN/affinity/affinity";
   public static final String VSAN_AFFINITYMANDATORY_CANONICALID =
         "VSAN/affinityMandatory/affinityMandatory";
   public static final String VSAN_MIGRATEFORDECOM_CANONICALID =
         "VSAN/migrateForDecom/migrateForDecom";

   private CommonConstants() {
   }
}
