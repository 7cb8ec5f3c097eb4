/*
 * Holds one storage entity's link to capability profile infos: the vpId that reported it, the
 * storage id, the namespace that id is persisted under, and an array of CapabilityProfileInfo.
 * Each setter stores the value or array reference as given, and each getter returns it. The fixed
 * serialVersionUID of 1L keeps serialized copies readable while fields stay compatible.
 */
package com.vmware.sps.persistence.model;

import java.io.Serializable;
import java.util.Arrays;

public class StorageIdToCapabilityProfileIdsMap implements Serializable {

   private static final long serialVersionUID = 1L;

   private String vpId;
   private String storageId;
   private String storageIdPersistenceNs;
   private CapabilityProfileInfo[] capabilityProfileInfos;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getStorageId() {
      return storageId;
   }

   public void setStorageId(String storageId) {
      this.storageId = storageId;
   }

   public CapabilityProfileInfo[] getCapabilityProfileInfos() {
      return capabilityProfileInfos;
   }

   public void setCapabilityProfileInfos(CapabilityProfileInfo[] capabilityProfileInfos) {
      this.capabilityProfileInfos = capabilityProfileInfos;
   }

   public String getStorageIdPersistenceNs() {
      return storageIdPersistenceNs;
   }

   public void setStorageIdPersistenceNs(String storageIdPersistenceNs) {
      this.storageIdPersistenceNs = storageIdPersistenceNs;
   }

   @Override
   public String toString() {
      // Renders every field on one line, e.g. "[VP_ID: vp1 STORAGE_ID: ds1 PERSISTENCE_NAMESPACE:
      // null CAPABILITY_PROFILE_INFOS: []]" for an empty array; Arrays.toString prints a null
      // array as "null".
      StringBuilder sb = new StringBuilder();

      sb.append("[");

      sb.append("VP_ID: ");
      sb.append(vpId);
      sb.append(" STORAGE_ID: ");
      sb.append(storageId);
      sb.append(" PERSISTENCE_NAMESPACE: ");
      sb.append(storageIdPersistenceNs);
      sb.append(" CAPABILITY_PROFILE_INFOS: ");
      sb.append(Arrays.toString(capabilityProfileInfos));

      sb.append("]");

      return sb.toString();
   }
}
