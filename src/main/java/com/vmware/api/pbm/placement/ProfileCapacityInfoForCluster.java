package com.vmware.api.pbm.placement;

import java.util.List;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of the capacity a cluster offers to one storage profile: the datastores mounted on
 * the cluster that are compatible with the profile and the sums of their capacity and free space.
 * clusterIdToProfileId ("<clusterId>:<profileId>") is the key of the model.
 */
public class ProfileCapacityInfoForCluster implements StaticStructure {
   /**
    * Built as the cluster id, a colon, then the profile id, e.g. "c8:p1" for cluster c8 and
    * profile p1; nothing here checks it against the two fields below.
    */
   private String clusterIdToProfileId;
   private String clusterId;
   private String profileId;
   private String profileName;
   /**
    * Both totals are sums over the datastores list, e.g. datastores of 100 and 50 give 150. The
    * setters never recompute them, so whoever fills the list must set both totals to match.
    */
   private Long totalCapacity;
   private Long totalFreeCapacity;
   private List<DatastoreCapacityInfo> datastores;

   public String getClusterIdToProfileId() {
      return clusterIdToProfileId;
   }

   public void setClusterIdToProfileId(String clusterIdToProfileId) {
      this.clusterIdToProfileId = clusterIdToProfileId;
   }

   public String getClusterId() {
      return clusterId;
   }

   public void setClusterId(String clusterId) {
      this.clusterId = clusterId;
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public String getProfileName() {
      return profileName;
   }

   public void setProfileName(String profileName) {
      this.profileName = profileName;
   }

   public Long getTotalCapacity() {
      return totalCapacity;
   }

   public void setTotalCapacity(Long totalCapacity) {
      this.totalCapacity = totalCapacity;
   }

   public Long getTotalFreeCapacity() {
      return totalFreeCapacity;
   }

   public void setTotalFreeCapacity(Long totalFreeCapacity) {
      this.totalFreeCapacity = totalFreeCapacity;
   }

   public List<DatastoreCapacityInfo> getDatastores() {
      return datastores;
   }

   public void setDatastores(List<DatastoreCapacityInfo> datastores) {
      this.datastores = datastores;
   }
}
