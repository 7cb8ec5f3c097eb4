/*
 * Holds one provider's record keyed by vpId: its type, URL and VASA version as strings, plus three
 * string arrays for storage ids, capability profile ids and default capability profile ids. It is
 * serializable under the fixed serialVersionUID 1L, and its setters keep the array references they
 * are given, so callers that change an array afterwards change this object too.
 */
package com.vmware.sps.persistence.model;

import java.io.Serializable;
import java.util.Arrays;

public class VpIdToCapabilityProfileIdsStorageIdsMap implements Serializable {

   private static final long serialVersionUID = 1L;

   private String vpId;
   private String vpType;
   private String vpUrl;
   private String vpVasaVersion;
   /**
    * Storage ids tied to this vpId; may be null, which toString prints as "null".
    */
   private String[] storageIds;
   private String[] capabilityProfileIds;
   /**
    * Kept separate from capabilityProfileIds; nothing here checks that one is a subset of the
    * other.
    */
   private String[] defaultCapabilityProfileIds;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getVpType() {
      return vpType;
   }

   public void setVpType(String vpType) {
      this.vpType = vpType;
   }

   public String getVpUrl() {
      return vpUrl;
   }

   public void setVpUrl(String vpUrl) {
      this.vpUrl = vpUrl;
   }

   public String getVpVasaVersion() {
      return vpVasaVersion;
   }

   public void setVpVasaVersion(String vpVasaVersion) {
      this.vpVasaVersion = vpVasaVersion;
   }

   public String[] getStorageIds() {
      return storageIds;
   }

   public void setStorageIds(String[] storageIds) {
      this.storageIds = storageIds;
   }

   public String[] getCapabilityProfileIds() {
      return capabilityProfileIds;
   }

   public void setCapabilityProfileIds(String[] capabilityProfileIds) {
      this.capabilityProfileIds = capabilityProfileIds;
   }

   public String[] getDefaultCapabilityProfileIds() {
      return defaultCapabilityProfileIds;
   }

   public void setDefaultCapabilityProfileIds(String[] defaultCapabilityProfileIds) {
      this.defaultCapabilityProfileIds = defaultCapabilityProfileIds;
   }

   @Override
   public String toString() {
      // Builds a single bracketed line in field order, e.g. "[VP_ID: v1 VP_TYPE: t VP_URL: u
      // VP_VASA_VERSION: 3.0 STORAGE_IDs: [a, b] CAPABILITY_PROFILE_IDS: []
      // DEFAULT_CAPABILITY_PROFILE_IDS: null]".
      StringBuilder sb = new StringBuilder();

      sb.append("[");

      sb.append("VP_ID: ");
      sb.append(vpId);
      sb.append(" VP_TYPE: ");
      sb.append(vpType);
      sb.append(" VP_URL: ");
      sb.append(vpUrl);
      sb.append(" VP_VASA_VERSION: ");
      sb.append(vpVasaVersion);
      sb.append(" STORAGE_IDs: ");
      sb.append(Arrays.toString(storageIds));
      sb.append(" CAPABILITY_PROFILE_IDS: ");
      sb.append(Arrays.toString(capabilityProfileIds));
      sb.append(" DEFAULT_CAPABILITY_PROFILE_IDS: ");
      sb.append(Arrays.toString(defaultCapabilityProfileIds));

      sb.append("]");

      return sb.toString();
   }
}
