package com.vmware.pbm.util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public final class ServerObjectRefUtils {
   private static final Logger logger = SPSLoggerFactory.getLogger(ServerObjectRefUtils.class);
   private static final Comparator<ServerObjectRef> serverObjRefComparator = new ServerObjectRefComparator();
   private static final String DISK_KEY_SEPARATOR = ":";

   /**
    * Hidden constructor.
    *
    */
   private ServerObjectRefUtils() {
      throw new UnsupportedOperationException(
         ServerObjectRefUtils.class.getSimpleName() + " is a utility and thus cannot be created using constructor");
   }

   /**
    * Disk keys are recognized only by containing the separator, as built by getDiskEntityKey, for
    * example "vm-12:2000".
    */
   public static boolean isDiskEntityKey(String entityKey) {
      if (entityKey == null) {
         return false;
      }
      int index = entityKey.indexOf(DISK_KEY_SEPARATOR);
      if (index == -1) {
         return false;
      }
      return true;
   }

   /**
    * Returns the disk-entity key.
    *
    * @param vmId      vm entity ID
    * @param diskKey   vm disk key
    * @return          disk-entity id
    */
   public static String getDiskEntityKey(String vmId, String diskKey) {
      Preconditions.checkArgument(StringUtils.isNotEmpty(vmId),
                                  "vmId is null or empty.");
      Preconditions.checkArgument(StringUtils.isNotEmpty(diskKey),
                                  "diskKey is null or empty.");
      // Example: vmId "vm-12" and diskKey "2000" give "vm-12:2000".
      return vmId + DISK_KEY_SEPARATOR + diskKey;
   }

   /**
    *  Converts the given entity to a MOR ({@link ManagedObjectReference}
    *
    * @param entity
    * @return a new MOR ({@link ManagedObjectReference} representing this reference
    */
   public static ManagedObjectReference convertServerObjectRefToMoref(ServerObjectRef entity){
      // A disk id maps to the moref of its owning VM, taken from the key part of the parsed disk
      // key.
      if(entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
         return new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(), kv.getKey());
      } else if(entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString()) ||
                ServerObjectRef.ObjectType.virtualMachineAndDisks.toString().equals(entity.getObjectType())) {
         return new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(), entity.getKey());
      }else if(entity.getObjectType().equals(VcInventoryUtil.Type.HostSystem.toString())) {
         return new ManagedObjectReference(VcInventoryUtil.Type.HostSystem.toString(), entity.getKey());
      }else if(entity.getObjectType().equals(VcInventoryUtil.Type.ClusterComputeResource.toString())) {

         return new ManagedObjectReference(VcInventoryUtil.Type.ClusterComputeResource.toString(), entity.getKey());
      }
      // Any other object type, including virtualDiskUUID, gives null.
      return null;
   }

   /**
     * Separate a collection of entities to a map from objectType to object refs of the
     * specified objectType.
     *
     * @param entities  a collection of entities to be aggregated by their type
     * @return          a HashMap containing the association between objectType and entity Ids
     */
   public static Map<String, Collection<ServerObjectRef>> aggregateEntityByType(Collection<ServerObjectRef> entities) {
      Map<String, Collection<ServerObjectRef>> result = new HashMap<>();

      for (ServerObjectRef entity : entities) {
         String objectType = entity.getObjectType();
         String objectKey = entity.getKey();

         // Invalid entities are logged and dropped rather than failing the whole batch.
         if (objectType == null || objectType.isEmpty() || objectKey == null || objectKey.isEmpty()) {
            logger.error("Entity {} is invalid.", entity);
            continue;
         }

         Collection<ServerObjectRef> refs = result.get(entity.objectType);
         if (refs == null) {
            refs = new ArrayList<>();
            result.put(entity.objectType, refs);
         }
         refs.add(entity);
      }
      return result;
   }

   /**
    * Create a map from entity Id to subject entity.
    * All objectType of all subject entities will be considered.
    *
    * @param entities
    * @return
    */
   public static Map<String, ServerObjectRef> getEntityIdToEntity(Collection<ServerObjectRef> entities){
      Map<String, ServerObjectRef> result = new HashMap<>();
      for (ServerObjectRef entity : entities) {
         // A later entity with the same key replaces an earlier one, even if its type differs.
         result.put(entity.getKey(), entity);
      }
      return result;
   }

   /**
    * Create a map from entity id to subject entity.
    * Only subject entities of the specified objectType will be considered.
    *
    * @param entities
    * @param entityType
    * @return Map<String, ServerObjectRef> from key to ServerObjectRef
    */
   public static Map<String, ServerObjectRef> getEntityIdToEntity(Collection<ServerObjectRef> entities,
                                                                  String entityType) {
      Preconditions.checkArgument(StringUtils.isNotEmpty(entityType),
                                  "Null or empty entityType parameter received.");
      if (entities == null || entities.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<String, ServerObjectRef> keyToRef = new HashMap<>(entities.size());
      for (ServerObjectRef entity : entities) {
         if (entityType.equals(entity.getObjectType())) {
            keyToRef.put(entity.getKey(), entity);
         }
      }
      return keyToRef;
   }

   /**
    * Return map of all entities where entity type isn't in entityTypes
    *
    * @param entities
    * @param entityTypes
    * @return Map
    */
   public static Map<String, ServerObjectRef> filterOutEntitiesByType(Collection<ServerObjectRef> entities,
                                                                      Set<String> entityTypes) {
      Preconditions.checkArgument(entityTypes != null,
                                  "Null entityType parameter received.");
      if (entities == null || entities.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<String, ServerObjectRef> keyToRef = new HashMap<>(entities.size());
      for (ServerObjectRef entity : entities) {
         if (entityTypes.contains(entity.getObjectType())) {
            continue;
         }
         keyToRef.put(entity.getKey(), entity);
      }
      return keyToRef;
   }

   public static ServerObjectRef getServerObjectRef(final String key, final String type, final String serverUuid) {
      // Equality and hash use only key and type, leaving out the server UUID, so refs from
      // different servers with the same key and type collide in sets and maps. Matching uses
      // getClass, so it never equals a plain ServerObjectRef.
      return new ServerObjectRef(type, key, serverUuid) {
         private static final long serialVersionUID = 1L;

         @Override
         public int hashCode() {
            return Objects.hashCode(key, objectType);
         }

         @Override
         public boolean equals(Object other) {
            if (other == null || this.getClass() != other.getClass()) {
               return false;
            }
            ServerObjectRef objRef = (ServerObjectRef) other;
            // Throws if either key or objectType is null.
            return objRef.key.equals(this.key) && objRef.objectType.equals(this.objectType);
         }
      };
   }

   /**
    * Create the set of entities including both the vm disk id/uuid. The new set of the disk entities
    * will be based on the fcdId.
    *
    * @param input
    * @param diskToFcd
    * @return a map from entity key to ServerObjectRef.
    */
   public static Map<String, ServerObjectRef> normalizeEntities(Collection<ServerObjectRef> input, Map<String, String> diskToFcd) {
      Map<String, ServerObjectRef> entityMap = getEntityIdToEntity(input);

      Set<String> vmDiskReferences = diskToFcd.keySet();
      // Live view of the entities that have no fcd mapping; they are copied into the result
      // unchanged.
      Set<String> normalizedKeys = Sets.difference(entityMap.keySet(), vmDiskReferences);

      Map<String, ServerObjectRef> result = new HashMap<>(input.size());

      for (String normalizedKey : normalizedKeys) {
         ServerObjectRef ref = entityMap.get(normalizedKey);
         result.put(normalizedKey, ref);
      }

      // Each mapped disk key must be present in input, or the lookup of its server UUID fails. Two
      // disks mapped to the same fcd collapse into one entry.
      for (String vmDiskKey : vmDiskReferences) {
         String fcdId = diskToFcd.get(vmDiskKey);
         String serverUuid = entityMap.get(vmDiskKey).getServerUuid();

         // Uses name() of the enum, whereas other methods here compare against toString().
         ServerObjectRef ref = getServerObjectRef(fcdId, ServerObjectRef.ObjectType.virtualDiskUUID.name(), serverUuid);
         result.put(fcdId, ref);
      }

      return result;
   }

   /**
    *  Get a list of {@link ServerObjectRef} entities having the provided {@code serverUuid} and {@code type}
    *  for each keys provided in {@code keys}
    *
    * @param keys
    * @param type is expected to be a valid {@link ServerObjectRef.ObjectType}
    * @param serverUuid
    * @return
    */
   public static List<ServerObjectRef> getServerObjectRef(Collection<String> keys, String type, String serverUuid) {
      List<ServerObjectRef> sor = new ArrayList<>(keys.size());
      for (String key : keys) {
         sor.add(getServerObjectRef(key, type, serverUuid));
      }
      return sor;
   }

   /**
    * It may occurs that some entities are sent in a reconfigure operation. For instance, a diskId of a vm
    * and this vm disks, which in the object storage world they represent the same vmdk. Thus, the expected result
    * of this method is to fill the missing QueryProfileResult for the entities from the {@code originaInput}
    *  which are available on the {@code normalizedResult}
    *
    *  The entities on {@code originaInput} and in {@code normalizedResult} should represent the same list of entities, regardless
    *  if the type of this entity. The mapping between the different types are available in {@code diskToFcd},
    *  where the key the key of this map is the key to the entities on the {@code originaInput} parameter
    *
    * @param normalizedResult
    * @param originaInput
    * @param diskToFcd
    * @return
    */
   public static Collection<QueryProfileResult> deNormalizeQueryProfileResult(Collection<QueryProfileResult> normalizedResult,
                                                                              Collection<ServerObjectRef> originaInput,
                                                                              Map<String, String> diskToFcd) {
      Map<String, QueryProfileResult> validResultsMap = getSorKeyToQueryProfileResult(normalizedResult);
      List<QueryProfileResult> denormalizeResult = new ArrayList<>(normalizedResult.size());

      for (ServerObjectRef original : originaInput) {
         String entitykey = original.getKey();
         // Entities that were not normalized are found under their own key and returned as they
         // are.
         QueryProfileResult queryResult = validResultsMap.get(entitykey);

         if (queryResult == null) {
            // A disk entity falls back to the result of its fcd, which is copied so it carries the
            // original entity instead of the fcd ref.
            queryResult = validResultsMap.get(diskToFcd.get(entitykey));

            if (queryResult == null) {
               logger.warn("[deNormalizeQueryProfileResult] QueryProfileResult result is null for {}", original);
               // Entities with no result either way are left out, so the output may be shorter
               // than the input.
               continue;
            }
            queryResult = createQueryProfileResult(queryResult,  original);
         }
         denormalizeResult.add(queryResult);
      }

      return denormalizeResult;
   }

   /**
    * Creates a copy of the given result for the given entity.
    *
    * @param original
    * @param objRef
    * @return
    */
   private static QueryProfileResult createQueryProfileResult(QueryProfileResult original, ServerObjectRef objRef){
      QueryProfileResult result = null;
      // The internal subtype is kept so its default policy, autoRg and profile params survive the
      // copy.
      if (original instanceof QueryProfileResultInternal) {
         result = new QueryProfileResultInternal(objRef,
                                                 original.getProfileId(),
                                                 original.getFault(),
                                                 ((QueryProfileResultInternal)original).defaultPolicy,
                                                 ((QueryProfileResultInternal)original).getAutoRg(),
                                                 ((QueryProfileResultInternal)original).getProfileParams());
      } else {
         result  = new QueryProfileResult(objRef, original.getProfileId(), original.getFault());
      }
      return result;
   }

   /**
    *
    * @param validResults
    *
    * @return map of serverObjectRef.key to {@link QueryProfileResult}
    */
   private static Map<String, QueryProfileResult>  getSorKeyToQueryProfileResult(Collection<QueryProfileResult> validResults) {
      Map<String, QueryProfileResult> keyToResult = new HashMap<>();

      for (QueryProfileResult result : validResults) {
         // When two results share a key, the last one wins.
         keyToResult.put(result.getObject().getKey(), result);
      }
      return keyToResult;
   }

   /**
    * Return the received vm moref as a serverObjectRef
    * @param vm
    * @return
    */
   public static ServerObjectRef getServerObjectRef(ManagedObjectReference vm) {
      // The VM moref value becomes the key, and the moref's server GUID becomes the server UUID.
      return  new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.toString(), vm.getValue(), vm.getServerGuid());
   }

   /**
    * Return a vm diskId as a {@link ServerObjectRef}
    *
    * @param vm
    * @param diskKey
    *
    * @return
    */
   public static ServerObjectRef getServerObjectRef(ManagedObjectReference vm, String diskKey) {
      return new ServerObjectRef(ServerObjectRef.ObjectType.virtualDiskId.toString(),
                                 vm.getValue() + DISK_KEY_SEPARATOR + diskKey,
                                 vm.getServerGuid());
   }

   /**
    * Compare two {@link ServerObjectRef} and return if the two entities are the same
    * @param sor1
    * @param sor2
    * @return
    */
   public static boolean areEquals(ServerObjectRef sor1, ServerObjectRef sor2) {
      return serverObjRefComparator.compare(sor1, sor2) == 0;
   }

   /**
    * Return whether a {@link ServerObjectRef} is in a collection of entities
    *
    * @param sors
    * @param sor
    * @return
    */
   public static boolean contains(Collection<ServerObjectRef> sors, ServerObjectRef sor) {
      // Linear scan using the comparator, so server UUID counts here, unlike in the refs built by
      // getServerObjectRef.
      if (CollectionUtils.isEmpty(sors) || sor == null) {
         return false;
      }
      return sors.stream().anyMatch(s -> areEquals(s, sor));
   }

   /**
    * Return superSet minus subSet
    * @param superSet
    * @param subSet
    * @return
    */
   public static Collection<ServerObjectRef> diff(Collection<ServerObjectRef> superSet, Collection<ServerObjectRef> subSet) {
      if (CollectionUtils.isEmpty(subSet) || superSet == null) {
         // Returns the same instance unchanged rather than a copy when there is nothing to
         // subtract.
         return superSet;
      }
      return superSet.stream().filter(sor -> !contains(subSet, sor)).collect(Collectors.toList());
   }

   /**
    * Orders by key, then by type, then by server UUID. A null UUID on either side counts as equal,
    * so this ordering is not transitive across null and non-null UUIDs.
    */
   public static final class ServerObjectRefComparator implements Comparator<ServerObjectRef>, Serializable {
      private static final long serialVersionUID = 1L;

      @Override
      public int compare(ServerObjectRef lhs, ServerObjectRef rhs) {
         // Throws on a null key or type.
         int value = lhs.key.compareTo(rhs.key);
         if (value != 0) {
            return value;
         }
         value = lhs.objectType.compareTo(rhs.objectType);
         if (value != 0) {
            return value;
         }
         if (lhs.serverUuid != null && rhs.serverUuid != null) {
            value = lhs.serverUuid.compareTo(rhs.serverUuid);
         }
         return value;
      }
   }

   /**
    * Several entities of the same fcd may be found in the same apply call.
    * This method filters the apply entities so that only one disk entity is kept per fcdId.
    *
    * @param entities
    * @param fcdManager
    * @return
    */
   public static Map<String, ServerObjectRef> normaliseEntitiesToApply(Collection<ServerObjectRef> entities,
                                                                       FcdManager fcdManager) {
      Map<String, String> diskToFcd = fcdManager.getDiskToFcdId(entities);

      // Invert the map being able to obtain fcdId -> diskId
      Map<String, String> fcdToDisk = new HashMap<>();
      for (Map.Entry<String, String> entry : diskToFcd.entrySet()) {
         // putIfAbsent keeps the first disk seen for each fcd; which one that is depends on
         // HashMap iteration order.
         fcdToDisk.putIfAbsent(entry.getValue(), entry.getKey());
      }

      Map<String, ServerObjectRef> idToEntityMap = getEntityIdToEntity(entities);

      // From the input, the entities which are not mapped to an fcdId
      Set<String> nonFcdEntities = Sets.difference(idToEntityMap.keySet(), diskToFcd.keySet());
      // Keeps one disk per fcd plus all entities with no fcd mapping.
      Set<String> finalEntities = new HashSet<>(fcdToDisk.values());
      finalEntities.addAll(nonFcdEntities);

      // At this point, the final entities hold a single disk entity per fcdId plus the other entities
      // So, removing the entities on the input which are not in the final entities list,
      // will remove the duplicates based on fcdId
      Set<String> inputEntitiyIds = new HashSet<>(idToEntityMap.keySet());
      Set<String> duplicateEntities = Sets.difference(inputEntitiyIds, finalEntities);

      for (String duplicate : duplicateEntities) {
         // Safe to remove here because the difference view is over the copied key set, not over
         // idToEntityMap itself.
         idToEntityMap.remove(duplicate);
      }

      return idToEntityMap;
   }
}
