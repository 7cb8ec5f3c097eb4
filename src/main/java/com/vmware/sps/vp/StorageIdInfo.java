package com.vmware.sps.vp;

/**
 * A storage id (a datastore's backing storage as a VASA provider names it) with the persistence
 * schema namespace it belongs to and the provider, with its VASA version, that reported it.
 */
public class StorageIdInfo {
   /**
    * All fields are final and set once in the constructor.
    */
   private final String storageId;
   private final String persistenceNamespace;
   private final String vpId;
   private final String vasaVersion;

   /**
    * Argument order is storage id, namespace, provider id, VASA version. All four are strings, so
    * a swapped pair still compiles.
    */
   public StorageIdInfo(String storageId, String persistenceNamespace, String vpId,
         String vasaVersion) {
      this.storageId = storageId;
      this.persistenceNamespace = persistenceNamespace;
      this.vpId = vpId;
      this.vasaVersion = vasaVersion;
   }

   public String getStorageId() {
      return storageId;
   }

   public String getPersistenceNamespace() {
      return persistenceNamespace;
   }

   public String getVasaVersion() {
      return vasaVersion;
   }

   @Override
   public String toString() {
      return "StorageIdInfo{storageId=" + storageId + ", persistenceNamespace="
            + persistenceNamespace + ", vpId=" + vpId + ", vasaVersion=" + vasaVersion + "}";
   }
}
