/*
 * Maps virtual disk entities and FCD ids to stored FcdInfo rows by combining PersistenceManager,
 * which reads, inserts, updates and deletes the rows, with VcQuery, which supplies disk-to-FCD
 * ids, datastores, URLs, VM/disk pairs and I/O filters. getAndCreate chains the two: it resolves
 * the FCD id through VcQuery, reads the row, and if no row exists, looks up the disk's datastore
 * URL and inserts one. The disk-key lookups run the other way: FCD id to datastore URL, to
 * datastore reference, to VM/disk pairs. They fill in whichever mapping the caller left empty and
 * return an empty map on any exception.
 */
package com.vmware.pbm.fcd.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.FcdUtils;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of methods related to FCD management.
 */
@Component
public class FcdManagerImpl implements FcdManager {
   private static final Logger log = SPSLoggerFactory.getLogger(FcdManagerImpl.class);
   /**
    * Every read and write of stored FCD rows in this class goes through this field.
    */
   private PersistenceManager persistenceManager;
   /**
    * Every VC-side lookup in this class goes through this field.
    */
   private VcQuery vcQuery;

   @Autowired
   public FcdManagerImpl(final PersistenceManager persistenceManager, final VcQuery vcQuery) {
      this.persistenceManager = persistenceManager;
      this.vcQuery = vcQuery;
   }

   /**
    * Gets an FCD from FCD cache for the given VM disk entity
    *
    * @return FCD
    */
   @Override
   public FcdInfo get(ServerObjectRef vmDiskEntity) {
      // Uses the batch lookup with a one-element list. It returns null when the entity is not a
      // virtualDiskId, has no FCD id, or has no stored row.
      return getDiskToFcdInfo(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity.getKey());
   }

   /**
    * Gets an FCD from FCD table if present, creates it from the disk's
    * datastore queried from VC otherwise, for the given VM disk entity
    *
    * @return FCD
    */
   @Override
   public FcdInfo getAndCreate(ServerObjectRef vmDiskEntity) {
      // A null id means VcQuery reported no FCD for the disk, and nothing is created in that case.
      String fcdId = getDiskToFcdId(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity.getKey());
      if (fcdId == null) {
         return null;
      }
      FcdInfo fcdInfo = get(fcdId);
      if (fcdInfo == null) {
         // No stored row exists yet, so the disk's datastore and then its URL are looked up, and
         // the new row records where the FCD lives.
         ManagedObjectReference dsMoref =
               vcQuery.queryVmDiskDatastores(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity);
         String dsUrl = vcQuery.getDatastoreUrl(Lists.newArrayList(dsMoref), new HashSet<>(1))
               .get(dsMoref);
         // create inserts and then reads back by id, so the returned object is what the
         // persistence layer now holds.
         fcdInfo = create(fcdId, dsUrl);
      }
      return fcdInfo;
   }

   /**
    * Gets an FCD from FCD table for the given FCD id
    *
    * @return FCD
    */
   @Override
   public FcdInfo get(String fcdId) {
      Collection<FcdInfo> result = persistenceManager.getFcdInfo(Sets.newHashSet(fcdId));

      if (!result.isEmpty()) {
         // This is a single-id query, and only the first element returned is used.
         return result.iterator().next();
      }
      return null;
   }

   @Override
   public Map<String, FcdInfo> getDiskToFcdInfo(Collection<ServerObjectRef> vmDiskEntities) {
      Preconditions.checkNotNull(vmDiskEntities, "Entity list is null");
      // Only entities of type virtualDiskId count for this check; if there are none, the VC query
      // is skipped.
      Collection<ServerObjectRef> validDisks =
            ServerObjectRefUtils.aggregateEntityByType(vmDiskEntities)
                  .get(ServerObjectRef.ObjectType.virtualDiskId.name());
      if (validDisks == null || validDisks.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<String, String> entityToFcdId = vcQuery.getDiskToFcdIds(vmDiskEntities);

      Map<String, FcdInfo> fcdIdToFcdInfo = getFcdToFcdInfo(entityToFcdId.values());
      Map<String, FcdInfo> result = new HashMap<>(vmDiskEntities.size());
      for (ServerObjectRef entity : vmDiskEntities) {
         String fcdId = entityToFcdId.get(entity.getKey());
         if (fcdId == null) {
            continue;
         }
         FcdInfo fcdInfo = fcdIdToFcdInfo.get(fcdId);
         // A disk that has an FCD id but no stored row is still put in the result with a null
         // value, while disks with no id are left out.
         result.put(entity.getKey(), fcdInfo);
      }
      return result;
   }

   @Override
   public Map<String, FcdInfo> getFcdToFcdInfo(Collection<String> fcdIds) {
      Preconditions.checkNotNull(fcdIds, "Fcd id list is null");
      // Ids with no stored row are absent from the result, and entries are keyed by each row's own
      // FCD id.
      Collection<FcdInfo> fcdInfos = persistenceManager.getFcdInfo(fcdIds);
      Map<String, FcdInfo> result = new HashMap<>(fcdIds.size());
      for (FcdInfo fcdInfo : fcdInfos) {
         result.put(fcdInfo.getFcdId(), fcdInfo);
      }
      return result;
   }

   /**
    * Updates FCDs for the given disks
    */
   @Override
   public void update(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkNotNull(fcdInfos, "fcdInfo is null");
      persistenceManager.updateFcdInfo(fcdInfos);
   }

   /**
    * Creates FCD for the given disk
    */
   @Override
   public FcdInfo create(String fcdId, String datastoreUrl) {
      // Builds a row holding only the id and datastore URL, inserts it through the batch create,
      // then reads it back by id.
      create(Lists.newArrayList(new FcdInfo.FcdInfoBuilder(fcdId, datastoreUrl).build()));
      return get(fcdId);
   }

   /**
    * Creates a FCD info
    */
   @Override
   public void create(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkNotNull(fcdInfos, "fcdInfo is null");
      // The input is copied into a new list before it is handed to the persistence layer.
      persistenceManager.insertFcdInfo(Lists.newArrayList(fcdInfos));
   }

   /**
    * Deletes the FCDs for the given FCD ids
    */
   @Override
   public void delete(Collection<String> fcdIds) {
      Preconditions.checkNotNull(fcdIds, "Fcd id list is null");
      persistenceManager.deleteFcdInfo(fcdIds);
   }

   /**
    * Gets Fcd id for given disk
    */
   @Override
   public Map<String, String> getDiskToFcdId(Collection<ServerObjectRef> vmDiskEntities) {
      return vcQuery.getDiskToFcdIds(vmDiskEntities);
   }

   /**
    * Gets all FCDs
    *
    * @return Collection of FCDs
    */
   @Override
   public Collection<FcdInfo> getAllFcds() {
      return persistenceManager.getAllFcdInfo();
   }

   @Override
   public Map<String, Set<String>> getIoFilters(Collection<String> fcdIds) {
      Map<String, String> fcdToDatastore = new HashMap<>(fcdIds.size());
      final Map<String, FcdInfo> fcdTofcdInfo = this.getFcdToFcdInfo(fcdIds);
      // Ids without a stored row are dropped here, so they are not passed to the I/O filter query.
      for (FcdInfo fcdInfo : fcdTofcdInfo.values()) {
         fcdToDatastore.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }
      return vcQuery.getIoFiltersForFcds(fcdToDatastore);
   }

   /**
    * Gets the VM disk key for all input {@link FcdInfo}s
    * @return Map with key=fcdId, value=set of vm disk keys for that FCD id
    */
   @Override
   public Map<String, Set<String>> getDiskKeysForFcds(Collection<FcdInfo> inFcdInfos) {
      if (CollectionUtils.isEmpty(inFcdInfos)) {
         return Collections.emptyMap();
      }
      try {
         // The id-to-URL map supplies both the id set and the URL mapping. Datastore references
         // are passed as null, so the private overload looks them up from VC.
         Map<String, String> fcdDsUrlMap = FcdUtils.getFcdDsUrlMap(inFcdInfos);
         return getDiskKeysForFcds(fcdDsUrlMap.keySet(), fcdDsUrlMap, null);
      } catch (Exception e) {
         log.error("Exception occurred", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Gets the VM disk key for all input {@link FcdInfo} Ids
    * @return Map with key=fcdId, value=set of vm disk keys for that FCD id
    */
   @Override
   public Map<String, Set<String>> getDiskKeysForFcdIds(Collection<String> fcdIds,
         Map<String, String> fcdToDsUrl, Map<String, List<ManagedObjectReference>> dsUrlToDsMoRefs) {
      if (CollectionUtils.isEmpty(fcdIds)) {
         return Collections.emptyMap();
      }
      try {
         // Either map may be null or empty, in which case the overload fills it in from the store
         // or from VC.
         return getDiskKeysForFcds(fcdIds, fcdToDsUrl, dsUrlToDsMoRefs);
      } catch (Exception e) {
         log.error("Exception occurred", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Caller is responsible to check for null inputs.
    * Missing FCD to datastore URL or datastore URL to datastore mappings are looked up.
    * @return Map with key=fcdId, value=set of vm disk keys for that FCD id
    */
   private Map<String, Set<String>> getDiskKeysForFcds(Collection<String> fcdIds,
         Map<String, String> fcdToDsUrl, Map<String, List<ManagedObjectReference>> dsUrlToDsMoRefs) {
      
      log.trace("[getDiskKeysForFcds] Finding diskKeys for FCDs {}", fcdIds);
      // Any exception in these lookups is logged and becomes an empty map, so callers see the same
      // result for failure and for no matches.
      try {
         // Without a supplied mapping, rows are read for fcdIds and turned into id-to-URL pairs,
         // and ids without a row drop out. With a supplied mapping, its keys rather than fcdIds
         // decide which FCDs are looked up.
         if (MapUtils.isEmpty(fcdToDsUrl)) {
            fcdToDsUrl = FcdUtils.getFcdDsUrlMap(getFcdToFcdInfo(fcdIds).values());
         }

         if (MapUtils.isEmpty(dsUrlToDsMoRefs)) {
            // Only the distinct URLs are resolved to datastore references.
            dsUrlToDsMoRefs = vcQuery.getDatastoreForUrl(new HashSet<String>(fcdToDsUrl.values()),
                  new ArrayList<>());
         }
         Map<String, ManagedObjectReference> fcdIdToDatastore = new HashMap<>(fcdToDsUrl.size());
         for (Entry<String, String> entry : fcdToDsUrl.entrySet()) {
            // When a URL maps to several datastores, only the first reference is used, and FCDs
            // whose URL resolves to none are skipped.
            if (CollectionUtils.isNotEmpty(dsUrlToDsMoRefs.get(entry.getValue())))
               fcdIdToDatastore.put(entry.getKey(),
                     dsUrlToDsMoRefs.get(entry.getValue()).get(0));
         }

         Map<String, Set<VmDiskPair>> vmDiskPairMap =
               vcQuery.getVmDiskPairForFcd(fcdIdToDatastore, new HashMap<>());
         if (vmDiskPairMap == null) {
            log.debug("vmDiskPairMap is null for input FcdIds {}", fcdToDsUrl.keySet());
            return Collections.emptyMap();
         }

         Map<String, Set<String>> result = new HashMap<String, Set<String>>(fcdToDsUrl.size());
         // FCDs with no VM/disk pairs get no entry rather than an empty set.
         for (Entry<String, ManagedObjectReference> entry : fcdIdToDatastore.entrySet()) {
            Set<VmDiskPair> vmDiskPairs = vmDiskPairMap.get(entry.getKey());
            if (vmDiskPairs == null) {
               continue;
            }
            Set<String> disks = new HashSet<String>();
            for (VmDiskPair pair : vmDiskPairs) {
               // Each disk key has the form vmId:diskKey; for example, VM id vm-12 with disk key
               // 2000 gives vm-12:2000.
               disks.add(pair.getVmId() + ":" + pair.getDiskKey());
            }
            result.put(entry.getKey(), disks);
         }
         return result;
      } catch (Exception e) {
         log.error("Exception occurred", e);
         return Collections.emptyMap();
      }
   }

   @Override
   public Map<String, String> getDiskToFcd(Collection<FcdInfo> fcdInfos) {
      // Unlike the other lookups, an empty input here is rejected with IllegalArgumentException
      // instead of returning an empty map.
      Preconditions.checkArgument(fcdInfos != null && !fcdInfos.isEmpty(),
            "Null fcdInfos parameter received.");
      Map<String, String> diskToFcd = new HashMap<String, String>(fcdInfos.size());
      Map<String, Set<String>> fcdDiskKeysMap = getDiskKeysForFcds(fcdInfos);
      for (Entry<String, Set<String>> entry : fcdDiskKeysMap.entrySet()) {
         for (String disk : entry.getValue()) {
            // If two FCDs report the same disk key, the one iterated later overwrites the earlier.
            diskToFcd.put(disk, entry.getKey());
         }
      }
      return diskToFcd;
   }

   @Override
   public Map<String, String> getFcdIdToDatastoreUrl(Collection<ServerObjectRef> fcdEntities) {
      if (CollectionUtils.isEmpty(fcdEntities)) {
         return Collections.emptyMap();
      }

      // Each entity's key is used as the FCD id, and the entity type is not checked.
      List<String> fcdIds = fcdEntities.stream().map(e -> e.getKey()).collect(Collectors.toList());
      final Map<String, FcdInfo> fcdTofcdInfo = this.getFcdToFcdInfo(fcdIds);
      Map<String, String> fcdToDatastore = new HashMap<>(fcdTofcdInfo.size());
      for (FcdInfo fcdInfo : fcdTofcdInfo.values()) {
         fcdToDatastore.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }

      log.debug("FCD ID to DatastoreURL for entities {} is {}", fcdEntities, fcdToDatastore);
      return fcdToDatastore;
   }
}
