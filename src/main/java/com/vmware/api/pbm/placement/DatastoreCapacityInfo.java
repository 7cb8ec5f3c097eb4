/*
 * Plain mutable vAPI holder for one datastore's capacity figures. Each setter stores its value as
 * given, and each getter returns it, with no checks and no derived values.
 */
package com.vmware.api.pbm.placement;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of the capacity of one datastore: its id, name, type, capacity and free space.
 */
public class DatastoreCapacityInfo implements StaticStructure {
   /**
    * A string id, not a managed object reference. It is stored as given and not validated.
    */
   private String datastore;
   private String name;
   private String type;
   /**
    * Boxed Long rather than long, so an unset capacity reads as null instead of 0.
    */
   private Long totalCapacity;
   /**
    * Also boxed, so null means unset. Nothing here checks that it stays at or below totalCapacity.
    */
   private Long totalFreeCapacity;

   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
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
}
