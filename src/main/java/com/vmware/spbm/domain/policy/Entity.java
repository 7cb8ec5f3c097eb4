package com.vmware.spbm.domain.policy;

import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * An entity a policy applies to (VM home, virtual disk, first class disk, vSAN object or vSAN
 * file share) together with where it lives: its datastore, the datastore type and the storage ids
 * backing it, as VC reports them. File shares and vSAN objects have no datastore. Equality is the
 * one of the entity reference.
 */
public class Entity {
   private static final Logger logger = SPSLoggerFactory.getLogger(Entity.class);

   private final ServerObjectRef entity;
   private final ManagedObjectReference datastore;
   private final String datastoreType;
   private final List<String> storageIds;

   private Entity(ServerObjectRef entity, ManagedObjectReference datastore, String datastoreType,
         List<String> storageIds) {
      this.entity = entity;
      this.datastore = datastore;
      this.datastoreType = datastoreType;
      this.storageIds = storageIds;
   }

   /**
    * Finds where the entity lives through VC: a VM's home datastore (from vmHomeDatastores by VM
    * key when given there), a disk's datastore, a first class disk's datastore through its URL.
    *
    * @throws IllegalArgumentException if VC does not know the datastore of a VM, disk or first
    *            class disk
    */
   public static Entity of(ServerObjectRef entity, VcQuery vcQuery, FcdManager fcdManager,
         Map<String, ManagedObjectReference> vmHomeDatastores) {
      ManagedObjectReference datastore = null;
      String type = entity.getObjectType();
      // Only VMs, disks and first class disks have a datastore. Other object types stay unplaced.
      boolean placed = true;
      if (ObjectType.virtualMachine.name().equals(type)) {
         // A datastore given in vmHomeDatastores saves a VC query. The map may be null.
         datastore = vmHomeDatastores != null ? vmHomeDatastores.get(entity.getKey()) : null;
         if (datastore == null) {
            datastore = vcQuery.queryVmHomeDatastore(vmMoref(entity, entity.getKey()));
         }
      } else if (ObjectType.virtualDiskId.name().equals(type)) {
         // "vm-12:2000" gives VM "vm-12" and disk key "2000".
         KeyValue vmAndDisk = PBMUtil.parseVirtualDiskKey(entity.getKey());
         datastore = vcQuery.queryVmDiskDatastore(vmMoref(entity, vmAndDisk.getKey()),
               vmAndDisk.getValue());
      } else if (ObjectType.virtualDiskUUID.name().equals(type)) {
         // An unknown first class disk, or one without a URL, leaves datastore null and ends in
         // the exception below.
         FcdInfo fcdInfo = fcdManager.get(entity.getKey());
         if (fcdInfo != null && fcdInfo.getDatastoreUrl() != null) {
            List<ManagedObjectReference> datastores = vcQuery.getDatastoreMorefsForUrl(
                  Collections.singletonList(fcdInfo.getDatastoreUrl()), new ArrayList<>())
                  .get(fcdInfo.getDatastoreUrl());
            // Of several datastores with the same URL, the first is used.
            datastore = datastores == null || datastores.isEmpty() ? null : datastores.get(0);
         }
      } else {
         // vSAN objects, file shares and any other types get no datastore, no type and empty
         // storage ids.
         placed = false;
      }
      if (!placed) {
         return new Entity(entity, null, null, Collections.emptyList());
      }
      // Also reached when VC returns no datastore for a VM or disk.
      if (datastore == null) {
         throw new IllegalArgumentException("Datastore of entity not found: " + entity);
      }
      Pair<String, List<String>> typeAndStorageIds = vcQuery.getDsTypeAndStorageIds(datastore);
      return new Entity(entity, datastore, typeAndStorageIds.getLeft(),
            typeAndStorageIds.getRight());
   }

   /**
    * The entities that live on vSAN: those on vSAN datastores, vSAN objects and vSAN file shares.
    * Entities whose datastore cannot be found are left out.
    */
   public static Set<Entity> getVsanEntities(List<ServerObjectRef> entities, VcQuery vcQuery,
         FcdManager fcdManager) {
      // The set is keyed by the entity reference, so an entity listed twice appears once.
      Set<Entity> result = new HashSet<>();
      for (ServerObjectRef sor : entities) {
         try {
            Entity entity = of(sor, vcQuery, fcdManager, null);
            if (entity.isOnVsan()) {
               result.add(entity);
            }
         } catch (RuntimeException e) {
            logger.warn("Cannot find where entity {} lives, left out of the vSAN entities", sor, e);
         }
      }
      return result;
   }

   private static ManagedObjectReference vmMoref(ServerObjectRef entity, String vmId) {
      // The moref carries the entity's server UUID along with the VM id.
      return new ManagedObjectReference(CommonVpxType.VM_TYPE, vmId, entity.getServerUuid());
   }

   /**
    * The entity key, which also keys its compliance results.
    */
   public String getEntityId() {
      return entity.getKey();
   }

   public ServerObjectRef asServerObjectRef() {
      return entity;
   }

   public boolean isVsanFileService() {
      return ObjectType.fileShareId.name().equals(entity.getObjectType());
   }

   /**
    * True for vSAN objects, vSAN file shares and entities on a vSAN datastore.
    */
   public boolean isOnVsan() {
      // The datastore type compares ignoring case, and a null type is not vSAN.
      return isVsanFileService()
            || ObjectType.vsanObjectId.name().equals(entity.getObjectType())
            || DatastoreType.VSAN.name().equalsIgnoreCase(datastoreType);
   }

   /**
    * The datastore the entity lives on; null for vSAN objects, file shares and other entities
    * without one.
    */
   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public String getDatastoreType() {
      return datastoreType;
   }

   public List<String> getStorageIds() {
      // A read-only view, so callers cannot change the stored list.
      return Collections.unmodifiableList(storageIds);
   }

   @Override
   public boolean equals(Object obj) {
      // Only the entity reference counts. Datastore and storage ids are ignored, so the same
      // entity found twice is equal.
      return obj instanceof Entity && Objects.equals(entity, ((Entity) obj).entity);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(entity);
   }

   @Override
   public String toString() {
      return "Entity{entity=" + entity + ", datastore=" + datastore + ", datastoreType="
            + datastoreType + ", storageIds=" + storageIds + "}";
   }
}
