/* Stand-in for the storage-common VC query service: answers from the VC stand-in inventory. */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Inventory attributes read ("<type>.<moId>.<attribute>"; lists are comma separated):
 * datastore: url, type (VMFS, NFS, NFS41, VSAN, VVOL, VSAND, PMEM), storageIds;
 * vm: datastore (moId of the home datastore), disks (disk keys), disk.<diskKey>.datastore (moId of
 * the disk's datastore; the home datastore when absent), disk.<diskKey>.backing (vSAN backing
 * object ids of the disk chain). Disk entity keys are "<vmMoId>:<diskKey>".
 */
public class VcQuery {
   public static final String DATASTORE = "datastore";
   private static final String VM = "vm";

   private static final String DISK_KEY_SEPARATOR = ":";

   /**
    * The datastores of each URL ("datastore.<moId>.url" in the inventory); URLs that match no
    * datastore are added to notFound and left out.
    */
   public Map<String, List<ManagedObjectReference>> getDatastoreMorefsForUrl(
         Collection<String> urls, List<String> notFound) {
      Map<String, List<ManagedObjectReference>> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(DATASTORE).forEach((moId, attributes) -> {
         String url = attributes.get("url");
         if (url != null && urls.contains(url)) {
            result.computeIfAbsent(url, u -> new ArrayList<>()).add(datastoreMoref(vc, moId));
         }
      });
      urls.stream().filter(url -> !result.containsKey(url)).forEach(notFound::add);
      return result;
   }

   /** The disk keys of each VM, by VM moId; VMs the inventory does not know are left out. */
   public Map<String, List<String>> getDiskKeysForVms(List<ManagedObjectReference> vms) {
      Map<String, List<String>> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      for (ManagedObjectReference vm : vms) {
         Map<String, String> attributes = vc.getObject(VM, vm.getValue());
         if (attributes != null) {
            result.put(vm.getValue(), list(attributes.get("disks")));
         }
      }
      return result;
   }

   /** The home datastore of each VM entity; VMs with no known home are left out. */
   public Map<ServerObjectRef, ManagedObjectReference> queryVmHomeDatastores(
         List<ServerObjectRef> vms) {
      Map<ServerObjectRef, ManagedObjectReference> result = new HashMap<>();
      for (ServerObjectRef vm : vms) {
         ManagedObjectReference datastore = homeDatastore(VcStandIn.get(), vm.getKey());
         if (datastore != null) {
            result.put(vm, datastore);
         }
      }
      return result;
   }

   /** The home datastore of the VM, or null when unknown. */
   public ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vm) {
      return homeDatastore(VcStandIn.get(), vm.getValue());
   }

   /**
    * The datastore of one disk of the VM (its own, else the VM home), or null when the VM or the
    * disk is unknown.
    */
   public ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference vm, String diskKey) {
      VcStandIn vc = VcStandIn.get();
      Map<String, String> attributes = vc.getObject(VM, vm.getValue());
      if (attributes == null || !list(attributes.get("disks")).contains(diskKey)) {
         return null;
      }
      String datastore = attributes.get("disk." + diskKey + ".datastore");
      return datastore != null ? datastoreMoref(vc, datastore) : homeDatastore(vc, vm.getValue());
   }

   /**
    * The type and the storage ids of a datastore.
    *
    * @throws IllegalArgumentException if the inventory has no such datastore
    */
   public Pair<String, List<String>> getDsTypeAndStorageIds(ManagedObjectReference datastore) {
      Map<String, String> attributes = VcStandIn.get().getObject(DATASTORE, datastore.getValue());
      if (attributes == null) {
         throw new IllegalArgumentException("Datastore not found: " + datastore.getValue());
      }
      return Pair.of(attributes.get("type"), list(attributes.get("storageIds")));
   }

   /** The type of each known datastore, by moId; unknown ids are left out. */
   public Map<String, String> getDatastoreTypes(String[] datastoreIds) {
      Map<String, String> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      for (String datastoreId : datastoreIds) {
         Map<String, String> attributes = vc.getObject(DATASTORE, datastoreId);
         if (attributes != null) {
            result.put(datastoreId, attributes.get("type"));
         }
      }
      return result;
   }

   /** The type of the datastore, or null when the inventory has no such datastore. */
   public String getDatastoreType(String datastoreId) {
      Map<String, String> attributes = VcStandIn.get().getObject(DATASTORE, datastoreId);
      return attributes == null ? null : attributes.get("type");
   }

   /** Whether the reference names a datastore of the inventory. */
   public boolean isDatastorePresent(ManagedObjectReference datastore) {
      return VcInventoryUtil.Type.Datastore.toString().equals(datastore.getType())
            && VcStandIn.get().getObject(DATASTORE, datastore.getValue()) != null;
   }

   /**
    * The vSAN backing object ids of the chain of each disk, by disk entity key; disks without
    * backing objects are left out.
    */
   public Map<String, List<String>> fetchBackingObjectIdOfVsanDiskChain(
         Collection<ServerObjectRef> disks) {
      Map<String, List<String>> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      for (ServerObjectRef disk : disks) {
         String key = disk.getKey();
         int separator = key == null ? -1 : key.indexOf(DISK_KEY_SEPARATOR);
         if (separator < 0) {
            continue;
         }
         Map<String, String> attributes = vc.getObject(VM, key.substring(0, separator));
         List<String> backing = attributes == null ? Collections.emptyList()
               : list(attributes.get("disk." + key.substring(separator + 1) + ".backing"));
         if (!backing.isEmpty()) {
            result.put(key, backing);
         }
      }
      return result;
   }

   /** The datastores of the inventory with one of the storage ids ("datastore.<moId>.storageIds"). */
   public List<ManagedObjectReference> getDatastores(Collection<String> storageIds) {
      List<ManagedObjectReference> result = new ArrayList<>();
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(DATASTORE).forEach((moId, attributes) -> {
         if (list(attributes.get("storageIds")).stream().anyMatch(storageIds::contains)) {
            result.add(datastoreMoref(vc, moId));
         }
      });
      return result;
   }

   /** The storage ids of the datastore; none when the inventory has no such datastore. */
   public List<String> getStorageIds(ManagedObjectReference datastore) {
      Map<String, String> attributes = VcStandIn.get().getObject(DATASTORE, datastore.getValue());
      return attributes == null ? new ArrayList<>() : list(attributes.get("storageIds"));
   }

   private static ManagedObjectReference homeDatastore(VcStandIn vc, String vmMoId) {
      Map<String, String> attributes = vc.getObject(VM, vmMoId);
      String datastore = attributes == null ? null : attributes.get("datastore");
      return datastore == null ? null : datastoreMoref(vc, datastore);
   }

   private static ManagedObjectReference datastoreMoref(VcStandIn vc, String moId) {
      return new ManagedObjectReference(VcInventoryUtil.Type.Datastore.toString(), moId,
            vc.getVcGuid());
   }

   private static List<String> list(String value) {
      if (value == null || value.trim().isEmpty()) {
         return new ArrayList<>();
      }
      List<String> items = new ArrayList<>();
      for (String item : Arrays.asList(value.split(","))) {
         if (!item.trim().isEmpty()) {
            items.add(item.trim());
         }
      }
      return items;
   }
}
