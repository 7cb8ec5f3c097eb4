/* Stand-in for the storage-common VC query service: answers from the VC stand-in inventory. */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.util.DatastoreSummary;

/**
 * Inventory attributes read ("<type>.<moId>.<attribute>"; lists are comma separated):
 * datastore: url, type (VMFS, NFS, NFS41, VSAN, VVOL, VSAND, PMEM), storageIds;
 * vm: datastore (moId of the home datastore), disks (disk keys), disk.<diskKey>.datastore (moId of
 * the disk's datastore; the home datastore when absent), disk.<diskKey>.backing (vSAN backing
 * object ids of the disk chain), disk.<diskKey>.fcd (uuid of the first class disk the VM disk is);
 * fcd (first class disks, by uuid): datastore (moId of the datastore holding it), iofilters (IO
 * filter ids), backing (vSAN object ids of its snapshot chain). Disk entity keys are
 * "<vmMoId>:<diskKey>".
 * vsanobject (vSAN objects, by uuid): datastore (moId of the vSAN datastore holding it).
 * datastore.<moId>.fcdListingFault: listing the first class disks of that datastore fails.
 * datastore (summary): name, capacity, freeSpace (bytes, 0 when absent);
 * cluster: datastores (moIds of the datastores mounted on the cluster's hosts).
 * Compliance reads: the VVOL datastores (non-vSAN object storage), the VMs, VM disks and first
 * class disks on a datastore (from the attributes above), the datastore of a storage container
 * (by storageIds).
 */
public class VcQuery {
   public static final String DATASTORE = "datastore";
   public static final String FCD = "fcd";
   private static final String VM = "vm";
   private static final String HOST = "host";
   private static final String CLUSTER = "cluster";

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
            result.put(vm.getValue(), VcStandIn.list(attributes.get("disks")));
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
      if (attributes == null || !VcStandIn.list(attributes.get("disks")).contains(diskKey)) {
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
      return Pair.of(attributes.get("type"), VcStandIn.list(attributes.get("storageIds")));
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

   /** The type of the datastore of each hub known to the inventory, by hub id. */
   public Map<String, String> getDatastoreTypeMap(List<PlacementHub> hubs) {
      return getDatastoreTypes(hubs.stream().map(PlacementHub::getHubId).toArray(String[]::new));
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
               : VcStandIn.list(attributes.get("disk." + key.substring(separator + 1) + ".backing"));
         if (!backing.isEmpty()) {
            result.put(key, backing);
         }
      }
      return result;
   }

   /**
    * The vSAN object ids of the snapshot chain of each first class disk (by id; the datastore
    * URLs are not needed here), by FCD id; FCDs without any are left out.
    */
   public Map<String, List<String>> fetchBackingObjectIdOfVsanFcdSnapshotChain(
         Map<String, String> fcdIdToDatastoreUrl) {
      Map<String, List<String>> result = new HashMap<>();
      for (String fcdId : fcdIdToDatastoreUrl.keySet()) {
         Map<String, String> attributes = VcStandIn.get().getObject(FCD, fcdId);
         List<String> backing = attributes == null ? Collections.emptyList()
               : VcStandIn.list(attributes.get("backing"));
         if (!backing.isEmpty()) {
            result.put(fcdId, backing);
         }
      }
      return result;
   }

   /** The datastore holding the vSAN object, or null when the inventory has no such object. */
   public ManagedObjectReference getVsanObjectDatastore(String objectId) {
      Map<String, String> attributes = VcStandIn.get().getObject("vsanobject", objectId);
      return attributes == null || attributes.get("datastore") == null ? null
            : VcInventoryUtil.getMo(VcInventoryUtil.Type.Datastore.toString(),
                  attributes.get("datastore"));
   }

   /** The guid of the VC ("vc.guid" in the inventory). */
   public String getVcUuid() {
      return VcStandIn.get().getVcGuid();
   }

   /** Every datastore of the inventory. */
   public ManagedObjectReference[] getAllDatastores() {
      VcStandIn vc = VcStandIn.get();
      return vc.getObjects(DATASTORE).keySet().stream().map(moId -> datastoreMoref(vc, moId))
            .toArray(ManagedObjectReference[]::new);
   }

   /** The datastores of each URL, as getDatastoreMorefsForUrl. */
   public Map<String, List<ManagedObjectReference>> getDatastoreForUrl(Set<String> urls,
         List<String> notFound) {
      return getDatastoreMorefsForUrl(urls, notFound);
   }

   /** The URL of each datastore; datastores the inventory does not know are added to notFound. */
   public Map<ManagedObjectReference, String> getDatastoreUrl(
         Collection<ManagedObjectReference> datastores, Set<ManagedObjectReference> notFound) {
      Map<ManagedObjectReference, String> result = new HashMap<>();
      for (ManagedObjectReference datastore : datastores) {
         Map<String, String> attributes = VcStandIn.get().getObject(DATASTORE, datastore.getValue());
         if (attributes == null || attributes.get("url") == null) {
            notFound.add(datastore);
         } else {
            result.put(datastore, attributes.get("url"));
         }
      }
      return result;
   }

   /** The datastore of each disk entity; unknown disks are left out. */
   public Map<ServerObjectRef, ManagedObjectReference> queryVmDiskDatastores(
         List<ServerObjectRef> disks) {
      Map<ServerObjectRef, ManagedObjectReference> result = new HashMap<>();
      for (ServerObjectRef disk : disks) {
         String[] vmAndDisk = disk.getKey().split(DISK_KEY_SEPARATOR, 2);
         ManagedObjectReference datastore = vmAndDisk.length < 2 ? null : queryVmDiskDatastore(
               VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.toString(), vmAndDisk[0]),
               vmAndDisk[1]);
         if (datastore != null) {
            result.put(disk, datastore);
         }
      }
      return result;
   }

   /** The first class disk uuid of each disk entity, by entity key; other disks are left out. */
   public Map<String, String> getDiskToFcdIds(Collection<ServerObjectRef> disks) {
      Map<String, String> result = new HashMap<>();
      for (ServerObjectRef disk : disks) {
         String[] vmAndDisk = disk.getKey().split(DISK_KEY_SEPARATOR, 2);
         Map<String, String> attributes =
               vmAndDisk.length < 2 ? null : VcStandIn.get().getObject(VM, vmAndDisk[0]);
         String fcdId = attributes == null ? null : attributes.get("disk." + vmAndDisk[1] + ".fcd");
         if (fcdId != null) {
            result.put(disk.getKey(), fcdId);
         }
      }
      return result;
   }

   /**
    * The VM disks that are each first class disk, by FCD uuid ("vm.<moId>.disk.<key>.fcd"); FCDs
    * that no VM disk names are left out (stand-alone); FCDs the inventory does not hold on the
    * given datastore are added to errors and left out.
    */
   public Map<String, Set<VmDiskPair>> getVmDiskPairForFcd(
         Map<String, ManagedObjectReference> fcdToDatastore, Map<String, Exception> errors) {
      VcStandIn vc = VcStandIn.get();
      Map<String, Set<VmDiskPair>> result = new HashMap<>();
      fcdToDatastore.forEach((fcdId, datastore) -> {
         Map<String, String> fcd = vc.getObject(FCD, fcdId);
         if (fcd == null || !datastore.getValue().equals(fcd.get("datastore"))) {
            errors.put(fcdId, new IllegalArgumentException(
                  "First class disk " + fcdId + " not found on " + datastore.getValue()));
         }
      });
      vc.getObjects(VM).forEach((vmMoId, attributes) -> {
         for (String diskKey : VcStandIn.list(attributes.get("disks"))) {
            String fcdId = attributes.get("disk." + diskKey + ".fcd");
            if (fcdToDatastore.containsKey(fcdId) && !errors.containsKey(fcdId)) {
               result.computeIfAbsent(fcdId, id -> new HashSet<>()).add(new VmDiskPair(vmMoId, diskKey));
            }
         }
      });
      return result;
   }

   /**
    * The first class disks of each datastore of the inventory (by "fcd.<uuid>.datastore"); a
    * datastore with "fcdListingFault" set is added to errors instead.
    */
   public Map<ManagedObjectReference, Collection<String>> getFcdsForAllDatastores(
         Map<ManagedObjectReference, Exception> errors) {
      VcStandIn vc = VcStandIn.get();
      Map<ManagedObjectReference, Collection<String>> result = new HashMap<>();
      vc.getObjects(DATASTORE).forEach((moId, attributes) -> {
         ManagedObjectReference datastore = datastoreMoref(vc, moId);
         if (attributes.containsKey("fcdListingFault")) {
            errors.put(datastore, new IllegalStateException(attributes.get("fcdListingFault")));
         } else {
            result.put(datastore, new ArrayList<>());
         }
      });
      vc.getObjects(FCD).forEach((fcdId, attributes) -> {
         Collection<String> fcds = result.get(datastoreMoref(vc, attributes.get("datastore")));
         if (fcds != null) {
            fcds.add(fcdId);
         }
      });
      return result;
   }

   /** The IO filters of each first class disk known to the inventory, by FCD uuid. */
   public Map<String, Set<String>> getIoFiltersForFcds(Map<String, String> fcdToDatastoreUrl) {
      Map<String, Set<String>> result = new HashMap<>();
      for (String fcdId : fcdToDatastoreUrl.keySet()) {
         Map<String, String> attributes = VcStandIn.get().getObject(FCD, fcdId);
         if (attributes != null) {
            result.put(fcdId, new HashSet<>(VcStandIn.list(attributes.get("iofilters"))));
         }
      }
      return result;
   }

   /** The URL and storage ids of each known datastore, by moId; unknown ids are left out. */
   public Map<String, DatastoreDetails> getDatastoreDetails(List<String> datastoreIds) {
      Map<String, DatastoreDetails> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      for (String datastoreId : datastoreIds) {
         Map<String, String> attributes = vc.getObject(DATASTORE, datastoreId);
         if (attributes != null) {
            result.put(datastoreId,
                  new DatastoreDetails(attributes.get("url"), VcStandIn.list(attributes.get("storageIds"))));
         }
      }
      return result;
   }

   /**
    * The powered-on hosts with vSAN enabled whose version is minVersion or later (dotted numbers
    * compared part by part), by moId: moId -> version.
    */
   public Map<String, String> getVsanHostsWithMinVersion(String minVersion) {
      Map<String, String> result = new HashMap<>();
      VcStandIn.get().getObjects(HOST).forEach((moId, attributes) -> {
         String version = attributes.get("version");
         if ("true".equals(attributes.get("config.vsanHostConfig.enabled"))
               && VcQueryConstants.HOST_POWERED_ON.equals(attributes.getOrDefault(
                     "summary.runtime.powerState", VcQueryConstants.HOST_POWERED_ON))
               && version != null && compareVersions(version, minVersion) >= 0) {
            result.put(moId, version);
         }
      });
      return result;
   }

   private static int compareVersions(String a, String b) {
      String[] left = a.split("\\.");
      String[] right = b.split("\\.");
      for (int i = 0; i < Math.max(left.length, right.length); i++) {
         int l = i < left.length ? Integer.parseInt(left[i].trim()) : 0;
         int r = i < right.length ? Integer.parseInt(right[i].trim()) : 0;
         if (l != r) {
            return Integer.compare(l, r);
         }
      }
      return 0;
   }

   /** The datastores mounted on each cluster of the inventory ("cluster.<moId>.datastores"). */
   public Map<ManagedObjectReference, List<ManagedObjectReference>> fetchMountedDSforAllClusters() {
      Map<ManagedObjectReference, List<ManagedObjectReference>> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(CLUSTER).forEach((moId, attributes) -> {
         List<ManagedObjectReference> datastores = new ArrayList<>();
         VcStandIn.list(attributes.get("datastores")).forEach(ds -> datastores.add(datastoreMoref(vc, ds)));
         result.put(new ManagedObjectReference(VcInventoryUtil.Type.ClusterComputeResource.toString(),
               moId, vc.getVcGuid()), datastores);
      });
      return result;
   }

   /** The summary of each known datastore, by moId; unknown ids are left out. */
   public Map<String, DatastoreSummary> getDatastoreSummary(Collection<String> datastoreIds) {
      Map<String, DatastoreSummary> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      for (String datastoreId : datastoreIds) {
         Map<String, String> attributes = vc.getObject(DATASTORE, datastoreId);
         if (attributes != null) {
            result.put(datastoreId, new DatastoreSummary(attributes.get("name"),
                  attributes.get("type"), Long.parseLong(attributes.getOrDefault("capacity", "0")),
                  Long.parseLong(attributes.getOrDefault("freeSpace", "0"))));
         }
      }
      return result;
   }

   /** The datastores of the inventory with one of the storage ids ("datastore.<moId>.storageIds"). */
   public List<ManagedObjectReference> getDatastores(Collection<String> storageIds) {
      List<ManagedObjectReference> result = new ArrayList<>();
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(DATASTORE).forEach((moId, attributes) -> {
         if (VcStandIn.list(attributes.get("storageIds")).stream().anyMatch(storageIds::contains)) {
            result.add(datastoreMoref(vc, moId));
         }
      });
      return result;
   }

   /** The storage ids of the datastore; none when the inventory has no such datastore. */
   public List<String> getStorageIds(ManagedObjectReference datastore) {
      Map<String, String> attributes = VcStandIn.get().getObject(DATASTORE, datastore.getValue());
      return attributes == null ? new ArrayList<>() : VcStandIn.list(attributes.get("storageIds"));
   }

   /** The moIds of the non-vSAN object storage (VVOL) datastores of the inventory. */
   public List<String> getAllNonVsanObjectStorageDatastores() {
      List<String> result = new ArrayList<>();
      VcStandIn.get().getObjects(DATASTORE).forEach((moId, attributes) -> {
         if ("VVOL".equalsIgnoreCase(attributes.get("type"))) {
            result.add(moId);
         }
      });
      return result;
   }

   /**
    * Adds, by entity key, the VMs whose home is the datastore and the VM disks on it (their own
    * datastore, else the VM home).
    */
   public void getVmVmdkEntitiesOnDatastore(ManagedObjectReference datastore,
         Map<String, ServerObjectRef> entities) {
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(VM).forEach((vmMoId, attributes) -> {
         String home = attributes.get("datastore");
         if (datastore.getValue().equals(home)) {
            entities.put(vmMoId, new ServerObjectRef(
                  ServerObjectRef.ObjectType.virtualMachine.name(), vmMoId, vc.getVcGuid()));
         }
         for (String diskKey : VcStandIn.list(attributes.get("disks"))) {
            String diskDatastore = attributes.getOrDefault("disk." + diskKey + ".datastore", home);
            if (datastore.getValue().equals(diskDatastore)) {
               String key = vmMoId + DISK_KEY_SEPARATOR + diskKey;
               entities.put(key, new ServerObjectRef(
                     ServerObjectRef.ObjectType.virtualDiskId.name(), key, vc.getVcGuid()));
            }
         }
      });
   }

   /** Adds, by uuid, the first class disks on the datastore ("fcd.<uuid>.datastore"). */
   public void getFcdEntitiesOnDatastore(ManagedObjectReference datastore,
         Map<String, ServerObjectRef> entities) {
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(FCD).forEach((fcdId, attributes) -> {
         if (datastore.getValue().equals(attributes.get("datastore"))) {
            entities.put(fcdId, new ServerObjectRef(
                  ServerObjectRef.ObjectType.virtualDiskUUID.name(), fcdId, vc.getVcGuid()));
         }
      });
   }

   /** The datastore whose storage ids hold the storage container, or null. */
   public ManagedObjectReference getDatastoreForContainer(String containerId) {
      VcStandIn vc = VcStandIn.get();
      return vc.getObjects(DATASTORE).entrySet().stream()
            .filter(e -> VcStandIn.list(e.getValue().get("storageIds")).contains(containerId))
            .map(e -> datastoreMoref(vc, e.getKey())).findFirst().orElse(null);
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
}
