package com.vmware.pbm.hostsync.impl;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.vmware.pbm.hostsync.DatastoreInfoCache;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.storage.common.CommonConstants;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.DatastoreDetails;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vsan.binding.impl.vim.host.HostSpbmDatastoreInfoImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;

/**
 * Provides functionality to get, put and invalidate datastore info of specific
 * ids/keys from cache. Data which is not present in cache is retrieved from VC
 * and placed into cache.
 */
public class DatastoreInfoCacheImpl implements DatastoreInfoCache {

   /**
    * Cache which stores the {@link HostSpbmDatastoreInfo} for each datastore
    */
   private LoadingCache<String, HostSpbmDatastoreInfo> datastoreInfoCache;

   /**
    * Cache loader to load the data into the cache for the expired data or
    * entries which are not present in cache
    */
   private DatastoreInfoCacheLoader datastoreInfoCacheLoader;

   /**
    * Reference to the md5 hash of SPBM datastore
    */
   private volatile String datastoreInfoHashMd5;

   /**
    * Reference to the crc32 hash of SPBM datastore
    */
   private volatile String datastoreInfoHashCrc32;

   // marks if the cache has been initialised with the datastore info values
   private volatile boolean isInitialised = false;

   private static final int PERIODIC_SYNC_INTERVAL = Properties.getInstance()
      .getIntProperty("pbm.periodicSyncInterval", 900);

   /**
    * This logger is keyed to the loader class and is shared by the outer class.
    */
   private static final Logger log =
      SPSLoggerFactory.getLogger(DatastoreInfoCacheLoader.class);

   /**
    * Initialize the datastoreInfo cache and cache loader.
    */
   public DatastoreInfoCacheImpl(DefaultProfileService defaultProfileService, VcQuery vcQuery,
      ProfileProcessor profileProcessor) {

      datastoreInfoHashCrc32 = "";
      datastoreInfoHashMd5 = "";
      datastoreInfoCacheLoader =
         new DatastoreInfoCacheLoader(defaultProfileService, vcQuery, profileProcessor.getPolicyDataCache());
      datastoreInfoCache = CacheBuilder.newBuilder()
         .expireAfterAccess(3 * PERIODIC_SYNC_INTERVAL, TimeUnit.SECONDS).build(datastoreInfoCacheLoader);
   }

   protected LoadingCache<String, HostSpbmDatastoreInfo> getDatastoreInfoCacheForUnitTest() {
      return datastoreInfoCache;
   }

   /*
    * Loads the datastoreInfo of all datastores into the cache on first use
    * and computes the datastore info hash
    */
   private synchronized void checkIfCacheIsInitialised() throws Exception {
      if (!isInitialised) {
         // The cache is filled before isInitialised is set. If getAll throws, the flag stays false
         // and the next call tries again.
         datastoreInfoCache.getAll(getAllDatastoreIds());
         isInitialised = true;
         // This runs after isInitialised is set, so the nested get() does not enter initialisation
         // again.
         computeDatastoreInfoHash();
      }
   }

   /*
    * Retrieves the datastoreInfo of the specified datastores from cache if
    * present or fetches it from VC, then re-computes the datastore info hash
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.pbm.hostsync.DatastoreInfoCache#put(java.util.List)
    */
   @Override
   public void put(List<String> datastoreIds) throws Exception {

      checkIfCacheIsInitialised();

      // The loader only implements loadAll. Keys must go through getAll, because a single get() on
      // a missing key throws NotImplementedException.
      datastoreInfoCache.getAll(datastoreIds);
      try {
         // Failing to hash is logged and not rethrown. The cached entries stay loaded, and the
         // previous hash value is kept.
         computeDatastoreInfoHash();
      } catch (Exception e) {
         log.error("Error while re-computing datastoreInfo hash!", e);
      }
   }

   /*
    * Retrieves the datastoreInfo of datastores from cache if present
    * otherwise re-fetches the required info from VC and populates
    * the cache. An empty list means all datastores.
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.pbm.hostsync.DatastoreInfoCache#get(java.util.List)
    */
   @Override
   public List<HostSpbmDatastoreInfo> get(List<String> datastoreIds) throws Exception {

      checkIfCacheIsInitialised();

      if (CollectionUtils.isEmpty(datastoreIds)) {
         datastoreIds = getAllDatastoreIds();
      }

      // getAll returns an ImmutableMap. Copying it into an ArrayList gives callers a list they can
      // sort, which computeDatastoreInfoHash does.
      return new ArrayList<>(datastoreInfoCache.getAll(datastoreIds).values()
         .asList());
   }

   /*
    * Removes the datastoreInfo of specified datastores from cache if present
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.pbm.hostsync.DatastoreInfoCache#invalidate(java.util.List)
    */
   @Override
   public void invalidate(List<String> datastoreIds) {
      // An empty list invalidates nothing, yet the hash is still recomputed.
      for (String datastoreId : datastoreIds) {
         datastoreInfoCache.invalidate(datastoreId);
      }
      // after invalidating the cache, re-compute the datastore info hash
      try {
         computeDatastoreInfoHash();
      } catch (Exception e) {
         log.error("Error while re-computing datastoreInfo hash!", e);
      }
   }

   /*
    * Get a set of unique namespaces from all datastores
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.pbm.hostsync.DatastoreInfoCache#getAllUniqueNamespaces()
    */
   @Override
   public Set<String> getAllUniqueNamespaces() throws Exception {

      Set<String> uniqueNamespaces = new HashSet<String>();

      // cache will be initialised here if it is not initialised already
      List<HostSpbmDatastoreInfo> hostSpbmDatastoreInfoList =
         get(Collections.<String>emptyList());

      for (HostSpbmDatastoreInfo hostSpbmDatastoreInfo : hostSpbmDatastoreInfoList) {
         if (CommonConstants.GLOBAL_VSAN_NAMESPACE.equals(hostSpbmDatastoreInfo.getNamespace())) {
            uniqueNamespaces.add(CommonConstants.GLOBAL_VSAN_NAMESPACE);
         }
      }

      // the "null" namespace is always included
      uniqueNamespaces.add(null);
      return uniqueNamespaces;
   }

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public String getSpbmComputedDatastoreInfoHash(boolean is70u1Host) throws Exception {

      checkIfCacheIsInitialised();

      // is70u1Host hosts get the MD5 hash; every other host gets the CRC32 hash.
      return is70u1Host ? datastoreInfoHashMd5 : datastoreInfoHashCrc32;
   }

   private List<String> getAllDatastoreIds() {
      // Each element of getAllDatastores() is mapped to its getValue(), so the ids are the same
      // keys the cache and the loader use.
      return Arrays.asList(datastoreInfoCacheLoader.vcQuery.getAllDatastores()).stream()
         .map(dsMoref -> dsMoref.getValue()).collect(Collectors.toList());
   }

   private synchronized void computeDatastoreInfoHash() throws Exception {
      List<String> datastoreIds = getAllDatastoreIds();
      if (CollectionUtils.isEmpty(datastoreIds)) {
         // With no datastores both hashes go back to the empty string they held at construction.
         datastoreInfoHashCrc32 = "";
         datastoreInfoHashMd5 = "";
         return;
      }

      // This get() calls checkIfCacheIsInitialised(). The first call reaches here from inside that
      // method, after isInitialised is set, so the check does not run twice. The lock is
      // synchronized and reentrant, so the nested call does not block.
      List<HostSpbmDatastoreInfo> datastoreInfoList = get(datastoreIds);
      // sort by URL so the hash does not depend on the order of the datastores
      datastoreInfoList
         .sort(Comparator.comparing(HostSpbmDatastoreInfo::getDatastoreUrl, Comparator.naturalOrder()));
      StringBuilder completeDatastoreInfoHashMd5 = new StringBuilder();
      StringBuilder completeDatastoreInfoHashCrc32 = new StringBuilder();
      for (HostSpbmDatastoreInfo datastoreInfo : datastoreInfoList) {
         StringBuilder datastoreInfoString = new StringBuilder();
         // The URL, namespace and default profile id are joined with no separator. The loader
         // turns a null namespace or profile id into "" first, so "null" text never appears in the
         // input.
         datastoreInfoString.append(datastoreInfo.getDatastoreUrl());
         datastoreInfoString.append(datastoreInfo.getNamespace());
         datastoreInfoString.append(datastoreInfo.getDefaultProfileId());
         String individualDsInfoHashMd5 = PBMUtils.md5Hash(datastoreInfoString.toString());
         String individualDsInfoHashCrc32 = PBMUtils.crc32Hash(datastoreInfoString.toString());
         completeDatastoreInfoHashMd5.append(individualDsInfoHashMd5);
         completeDatastoreInfoHashCrc32.append(individualDsInfoHashCrc32);
      }
      // This is a hash of the concatenated per-datastore hashes. Adding, removing or changing any
      // single datastore changes the final value.
      datastoreInfoHashMd5 =
         PBMUtils.md5Hash(completeDatastoreInfoHashMd5.toString());
      datastoreInfoHashCrc32 =
         PBMUtils.crc32Hash(completeDatastoreInfoHashCrc32.toString());
      log.info("SPBM computed datastore MD5 hash = {}, CRC32 Hash is = {}",
         datastoreInfoHashMd5, datastoreInfoHashCrc32);
   }

   /**
    * Loads the datastoreInfo of the given datastores into the cache. Loading
    * a single key is not supported.
    */
   class DatastoreInfoCacheLoader extends CacheLoader<String, HostSpbmDatastoreInfo> {

      private DefaultProfileService defaultProfileService;
      private VcQuery vcQuery;
      private PolicyDataCache policyDataCache;

      public DatastoreInfoCacheLoader(DefaultProfileService defaultProfileService, VcQuery vcQuery,
         PolicyDataCache policyDataCache) {
         this.defaultProfileService = defaultProfileService;
         this.vcQuery = vcQuery;
         this.policyDataCache = policyDataCache;
      }

      /**
       * Returns the first persistence namespace found for the given storage
       * ids, or null if there is none.
       */
      private String fetchHubNamespace(List<String> storageIds) {
         String persistenceNamespace = null;
         for (String storageId : storageIds) {
            persistenceNamespace = policyDataCache.fetchPersistenceNamespace(storageId);
            // Storage ids are checked in list order, and the first one that has a namespace wins.
            if (persistenceNamespace != null) {
               return persistenceNamespace;
            }
         }
         return persistenceNamespace;
      }

      @Override
      public HostSpbmDatastoreInfo load(String key) throws Exception {
         // A single-key load always throws. Callers must use getAll so that loadAll is used
         // instead.
         throw new NotImplementedException("Cache load method for single datastoreId not implemented!");
      }

      @Override
      public Map<String, HostSpbmDatastoreInfo> loadAll(Iterable<? extends String> datastoreMoIdItr)
         throws Exception {

         List<String> datastoreIds = Lists.newArrayList(datastoreMoIdItr);

         Map<String, DatastoreDetails> datastoreDetailsMap = vcQuery.getDatastoreDetails(datastoreIds);

         List<PlacementHub> hubs =
            datastoreIds.stream()
               .map(dsMoId -> new PlacementHub(VcInventoryUtil.Type.Datastore.name(), dsMoId))
               .collect(Collectors.toList());

         Map<String, List<PlacementHub>> drpToHubMap =
            defaultProfileService.queryDefaultRequirementProfiles(hubs.toArray(new PlacementHub[hubs.size()]));
         Map<String, String> datastoreIdToDrpMap = new HashMap<>(datastoreDetailsMap.keySet().size());
         for (Map.Entry<String, List<PlacementHub>> drpToHubs : drpToHubMap.entrySet()) {
            for (PlacementHub placementHub : drpToHubs.getValue()) {
               // When a hub appears under more than one profile, the first profile seen in
               // drpToHubMap's iteration order is kept.
               datastoreIdToDrpMap.putIfAbsent(placementHub.getHubId(), drpToHubs.getKey());
            }
         }

         Map<String, HostSpbmDatastoreInfo> result = new HashMap<>();
         for (String datastoreId : datastoreIds) {
            DatastoreDetails datastoreDetails = datastoreDetailsMap.get(datastoreId);
            HostSpbmDatastoreInfo hostSpbmDatastoreInfo = new HostSpbmDatastoreInfoImpl();
            // This assumes vcQuery returned details for every requested id. A missing id gives
            // null here.
            hostSpbmDatastoreInfo.setDatastoreUrl(datastoreDetails.getDatastoreUrl());
            hostSpbmDatastoreInfo.setNamespace(Strings.nullToEmpty(fetchHubNamespace(datastoreDetails.getStorageIds())));
            // Datastores with no default requirement profile get an empty profile id.
            hostSpbmDatastoreInfo.setDefaultProfileId(Strings.nullToEmpty(datastoreIdToDrpMap.get(datastoreId)));
            log.debug("Datastore Info for {} -> URL: {} Namespace: {} DRP: {}", datastoreId,
               hostSpbmDatastoreInfo.getDatastoreUrl(), hostSpbmDatastoreInfo.getNamespace(),
               hostSpbmDatastoreInfo.getDefaultProfileId());
            result.put(datastoreId, hostSpbmDatastoreInfo);
         }
         return result;
      }
   }
}
