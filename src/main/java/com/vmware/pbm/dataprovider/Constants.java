package com.vmware.pbm.dataprovider;

/**
 * Constant class for use in Data Provider handler methods.
 * Contains Resource Models supported by Profile Based Storage Management.
 * Data fields associated with each Resource Model are also available.
 *
 */
public enum Constants {

   // Model names
   RESOURCE_MODEL_PROFILE("com.vmware.api.pbm.profile.StorageProfile"),
   RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER("com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster"),

   // Model type
   TYPE_PROFILE("com.vmware.api.pbm.profile.StorageProfile"),
   TYPE_PROFILE_CAPACITY_INFO_FOR_CLUSTER("com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster"),

   // Properties applicable to all models
   MODEL_KEY_PROPERTY("@modelKey"),
   TYPE_PROPERTY("@type"),

   // Profile properties
   PROPERTY_PROFILE_ID("profileId"),
   PROPERTY_PROFILE_NAME("profileName"),
   PROPERTY_PROFILE_DESC("description"),
   PROPERTY_PROFILE_CREATION_TIME("creationTime"),
   PROPERTY_PROFILE_LASTUPDATED_TIME("lastUpdatedTime"),
   PROPERTY_PROFILE_SUB_PROFILES("subProfiles"),
   PROPERTY_PROFILE_GENERATIONID("generationId"),
   PROPERTY_SYSTEM_CREATED_PROFILE_TYPE("systemCreatedProfileType"),

   // Profile CapacityInfo properties
   PROPERTY_CLUSTER_ID_TO_PROFILE_ID("clusterIdToProfileId"),
   PROPERTY_CLUSTER_ID("clusterId"),
   PROPERTY_TOTAL_CAPACITY("totalCapacity"),
   PROPERTY_TOTAL_FREE_CAPACITY("totalFreeCapacity"),
   PROPERTY_DATASTORE_CAPACITY_INFO("datastores")
;

   private String value;

   /**
    * Each constant carries the exact string used as a model name, type or property key in the
    * schema and in queries, so changing a value changes the published schema.
    */
   private Constants(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * Return the Constants enum corresponding to the value passed in.
    */
   public static Constants getEnum(String value) {
      // Lookup is case-insensitive and returns the first match in declaration order; resource
      // model and type constants share the same strings, so a model name resolves to the
      // RESOURCE_MODEL_ constant, never the TYPE_ one.
      for (Constants v : values()) {
         if (v.getValue().equalsIgnoreCase(value)) {
            return v;
         }
      }
      // Reached for null or any unknown value; callers get an unchecked exception without a
      // message.
      throw new IllegalArgumentException();
   }
}
