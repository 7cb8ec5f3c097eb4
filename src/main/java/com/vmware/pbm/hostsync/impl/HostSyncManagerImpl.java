/*
 * Keeps a per-host state map for compatible vSAN hosts and pushes storage profile and datastore
 * operations to them through background workers. Each public entry point first updates the policy
 * or datastore cache, or registers hosts, and then calls performHostSync. performHostSync builds
 * one op for every storage requirement profile and every datastore and hands the lists to
 * triggerHostSync. triggerHostSync queues the ops on each host's state under that state's lock and
 * submits a HostSyncWorker only when no worker is marked running. The state map and thread pool
 * are passed to every worker, and clearHostState only flags a host for removal while its worker
 * runs.
 */
package com.vmware.pbm.hostsync.impl;

import com.google.common.collect.Lists;
import com.vmware.pbm.hostsync.DatastoreInfoCache;
import com.vmware.pbm.hostsync.DatastoreOp;
import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.pbm.hostsync.PolicyInfoCache;
import com.vmware.pbm.hostsync.ProfileOp;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vsanhealth.VsanHealthClientManager;
import com.vmware.vim.storage.common.serviceclient.vsanhealth.VsanHealthException;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmHashInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("hostSyncManager")
public class HostSyncManagerImpl implements HostSyncManager {

   private static final Logger log = SPSLoggerFactory.getLogger(HostSyncManagerImpl.class);
   /**
    * Read once at class load from pbm.workerThreadPoolSize, with 10 as the default; it sets the
    * thread count of the single pool used by the vSAN health initializer and by every host worker.
    */
   private static final int WORKER_THREADPOOL_SIZE =
         Properties.getInstance().getIntProperty("pbm.workerThreadPoolSize", 10);
   /**
    * Passed to vcQuery.getVsanHostsWithMinVersion, so hosts below this version, 7.0.1 by default,
    * never get a state entry and are never synced.
    */
   private static final String MIN_COMPATIBLE_HOST_VERSION_FOR_POLICY_SYNC =
         Properties.getInstance().getProperty("pbm.minCompatibleHostVersionForPolicySync",
               "7.0.1");

   /**
    * Keyed by host MoId. A missing key means the host is not tracked. It is a ConcurrentHashMap
    * because each HostSyncWorker gets this same map and runs on pool threads.
    */
   private Map<String, HostStateInfo> hostStateMap = new ConcurrentHashMap<>();
   private ProfileManager profileManager;
   private PolicyInfoCache policyInfoCache;
   private DatastoreInfoCache datastoreInfoCache;
   private VcQuery vcQuery;
   private VsanHealthClientManager vsanHealthClientManager;

   private ScheduledExecutorService workerThreadPool =
         Executors.newScheduledThreadPool(WORKER_THREADPOOL_SIZE);

   @Autowired
   public HostSyncManagerImpl(ProfileManager profileManager,
         PolicyInfoCache policyInfoCache,
         DatastoreInfoCache datastoreInfoCache,
         VcQuery vcQuery,
         VsanHealthClientManager vsanHealthClientManager) {
      this.profileManager = profileManager;
      this.policyInfoCache = policyInfoCache;
      this.datastoreInfoCache = datastoreInfoCache;
      this.vcQuery = vcQuery;
      this.vsanHealthClientManager = vsanHealthClientManager;
   }

   protected void setDatastoreInfoCacheForUnitTest(DatastoreInfoCache datastoreInfoCache) {
      this.datastoreInfoCache = datastoreInfoCache;
   }

   protected void setPolicyInfoCacheForUnitTest(PolicyInfoCache policyInfoCache) {
      this.policyInfoCache = policyInfoCache;
   }

   protected void setProfileManagerForUnitTest(ProfileManager profileManager) {
      this.profileManager = profileManager;
   }

   protected void setVcQueryForUnitTest(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   protected void setVsanHealthClientManagerForUnitTest(VsanHealthClientManager vsanHealthClientManager) {
      this.vsanHealthClientManager = vsanHealthClientManager;
   }

   /**
    * Workers started before this call keep their reference to the old map.
    */
   protected void initHostStateMapForUnitTest() {
      hostStateMap = new ConcurrentHashMap<>();
   }

   protected void initWorkerThreadPoolForUnitTest() {
      workerThreadPool = Executors.newScheduledThreadPool(WORKER_THREADPOOL_SIZE);
   }

   protected ScheduledExecutorService getWorkerThreadPoolForUnitTest() {
      return workerThreadPool;
   }

   protected Map<String, HostStateInfo> getHostStateMapForUnitTest() {
      return hostStateMap;
   }

   /**
    * Uses put, so an existing entry for a returned host is replaced by a fresh state, even one
    * whose worker is marked running. The constructor flag comes from PBMUtils.is70u1Host applied
    * to the host's version string.
    */
   protected void initializeAllHosts() {
      // Only vSAN hosts at or above the minimum compatible version are returned
      Map<String, String> hostMoIdToVersionMap =
            vcQuery.getVsanHostsWithMinVersion(MIN_COMPATIBLE_HOST_VERSION_FOR_POLICY_SYNC);

      for (Map.Entry<String, String> hostMoIdToVersion : hostMoIdToVersionMap.entrySet()) {
         HostStateInfo hostStateInfo = new HostStateInfo(
               PBMUtils.is70u1Host(hostMoIdToVersion.getValue()));
         hostStateMap.put(hostMoIdToVersion.getKey(), hostStateInfo);
      }
   }

   /**
    * The query is asynchronous, and get() blocks until it completes. On interruption or failure
    * the method logs the error and returns an empty list, so the sync still runs with datastore
    * ops only.
    */
   protected List<ProfileOp> getAllProfileOps() {
      Future<ProfileId[]> profileFuture = new ClientFutureImpl<>();
      List<ProfileId> profileIds = null;
      log.info("Retrieving all storage requirement profile ids...");
      profileManager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
            Profile.ProfileCategory.REQUIREMENT.name(), profileFuture);
      try {
         profileIds = Arrays.asList(profileFuture.get());
      } catch (InterruptedException | ExecutionException e) {
         log.error("Exception while fetching profiles", e);
         return Collections.emptyList();
      }
      return profileIds
            .stream().map(x -> new ProfileOp(x.getUniqueId(), false))
            .collect(Collectors.toList());
   }

   /**
    * Each datastore reference's value becomes the MoId of a DatastoreOp. Exceptions from vcQuery
    * are not caught here and abort the whole sync.
    */
   protected List<DatastoreOp> getAllDatastoreOps() {
      return Arrays.asList(vcQuery.getAllDatastores()).stream()
            .map(x -> new DatastoreOp(x.getValue(), false)).collect(Collectors.toList());
   }

   protected HostSpbmHashInfo getHostComputedHashInfo(String hostMoId) throws Exception {
      return vsanHealthClientManager.getComputedHashInfo(hostMoId);
   }

   /**
    * A null or empty list means every tracked host. For example, if the map holds host-1 and
    * host-2, a call with an empty list queues all profile and datastore ops on both hosts.
    */
   protected void performHostSync(List<String> hostMoIds) {
      if (CollectionUtils.isEmpty(hostMoIds)) {
         // If the client didn't mention any specific hosts(empty scenario),
         // pick all valid hosts
         hostMoIds = ListUtils.emptyIfNull(new ArrayList<>(hostStateMap.keySet()));
      }
      // We fetch all profiles and datastores and queue them for every host.
      List<ProfileOp> profileOps = ListUtils.emptyIfNull(getAllProfileOps());
      List<DatastoreOp> datastoreOps = ListUtils.emptyIfNull(getAllDatastoreOps());
      triggerHostSync(hostMoIds, profileOps, datastoreOps);
   }

   @Override
   public void initializeVsanHealthClient() {
      // Initialization runs on the pool so the caller does not wait for it. A VsanHealthException
      // is only logged.
      Runnable initializerThread = () -> {
         try {
            vsanHealthClientManager.initialize();
         } catch (VsanHealthException e) {
            log.error("Failed to initialize vSAN health client.", e);
         }
      };
      workerThreadPool.submit(TaskDecoratorUtil.wrapOpContext(initializerThread,
            TaskSubmitType.CHILD, null));
   }

   @Override
   public void initializeHostStateAndSync(List<String> hostMoIds) {
      log.info("Initializing host states ...");
      // An empty list registers every compatible host and then syncs all of them.
      if (CollectionUtils.isEmpty(hostMoIds)) {
         initializeAllHosts();
         hostMoIds = Lists.newArrayList(hostStateMap.keySet());
      } else {
         // We will not create HostState if the given list of hostMoIds have hosts which are not valid
         Map<String, String> supportedHostMoIdToVersion =
               vcQuery.getVsanHostsWithMinVersion(MIN_COMPATIBLE_HOST_VERSION_FOR_POLICY_SYNC);
         // retainAll changes the caller's list in place, so the list must be modifiable. For
         // example, given [host-1, host-9] where only host-1 meets the minimum version, the list
         // becomes [host-1].
         hostMoIds.retainAll(supportedHostMoIdToVersion.keySet());

         if (CollectionUtils.isEmpty(hostMoIds)) {
            log.info("No compatible hosts exist. Stopping sync!");
            return;
         }
         for (String hostMoId : hostMoIds) {
            if (hostStateMap.containsKey(hostMoId)) {
               HostStateInfo hostState = hostStateMap.get(hostMoId);
               // ConcurrentHashMap never stores null values, so a null here means the entry was
               // removed between containsKey and get. A new state is created instead.
               if (isHostStateRemoved(hostState)) {
                  // Create a new HostStateInfo
                  HostStateInfo hostInfo = new HostStateInfo(
                        PBMUtils.is70u1Host(supportedHostMoIdToVersion.get(hostMoId)));
                  hostStateMap.put(hostMoId, hostInfo);
               } else {
                  // Setting the flag under the state's lock, which clearHostState also takes,
                  // cancels a pending removal. The put restores the entry if it was removed from
                  // the map in the meantime.
                  synchronized (hostState) {
                     // clear removed flag
                     hostState.setRemoved(false);
                     hostStateMap.put(hostMoId, hostState);
                  }
               }
            } else {
               HostStateInfo hostInfo = new HostStateInfo(
                     PBMUtils.is70u1Host(supportedHostMoIdToVersion.get(hostMoId)));
               hostStateMap.put(hostMoId, hostInfo);
            }
         }
      }
      performHostSync(hostMoIds);
   }

   @Override
   public void cacheProfilesAndSync(List<ProfileOp> profileOps) {
      // Each profile is cached in its own try block, so one failing profile does not stop the
      // others from being cached or the sync from running.
      profileOps.forEach(profileOp -> {
         try {
            policyInfoCache.put(profileOp.getProfileId());
         } catch (Exception e) {
            log.error("Exception occurred while caching profile {}", profileOp.getProfileId(), e);
         }
      });
      // An empty list makes performHostSync sync every tracked host.
      performHostSync(Collections.emptyList());
   }

   @Override
   public void invalidateProfilesAndSync(List<ProfileOp> profileOps) {
      policyInfoCache.invalidate(profileOps.stream().map(profileOp -> profileOp.getProfileId()).collect(
            Collectors.toList()));
      performHostSync(Collections.emptyList());
   }

   @Override
   public void cacheDatastoresAndSync(List<DatastoreOp> datastoreOps) {
      // All datastores are cached in one call. If it fails, the error is logged and the sync still
      // runs.
      try {
         datastoreInfoCache.put(datastoreOps.stream()
               .map(datastoreOp -> datastoreOp.getDatastoreMoId()).collect(Collectors.toList()));
      } catch (Exception e) {
         log.error("Exception occurred while caching datastores", e);
      }
      performHostSync(Collections.emptyList());
   }

   @Override
   public void invalidateDatastoresAndSync(List<DatastoreOp> datastoreOps) {
      datastoreInfoCache.invalidate(datastoreOps.stream()
            .map(datastoreOp -> datastoreOp.getDatastoreMoId()).collect(Collectors.toList()));
      performHostSync(Collections.emptyList());
   }

   @Override
   public void clearHostState(List<String> hostMoIds) {
      if (CollectionUtils.isEmpty(hostMoIds)) {
         // Nothing to clear; ignore the request.
         return;
      }
      // Ids not in the map are skipped silently.
      for (String hostMoId : hostMoIds) {
         if (hostStateMap.containsKey(hostMoId)) {
            HostStateInfo hostState = hostStateMap.get(hostMoId);
            // A null here means the entry disappeared after containsKey returned true.
            if (isHostStateRemoved(hostState)) {
               log.debug("[HostSync {}] Host has been removed.", hostMoId);
               hostStateMap.remove(hostMoId);
            } else {
               // The running check is made under the same lock that triggerHostSync holds while it
               // sets the flag, so a worker cannot be started between the check and the removal.
               synchronized (hostState) {
                  if (hostState.isWorkerRunning()) {
                     // schedule the removal
                     log.info("[HostSync {}] Host is marked for remove.", hostMoId);
                     // The entry stays in the map with the removed flag set. triggerHostSync still
                     // queues ops for it, because it skips only absent entries.
                     hostState.setRemoved(true);
                  } else {
                     // worker isn't running. Instant Remove.
                     hostStateMap.remove(hostMoId);
                     log.info("[HostSync {}] Host is removed.", hostMoId);
                  }
               }
            }
         }
      }
   }

   /**
    * A null state stands for a host that is no longer in the map.
    */
   protected boolean isHostStateRemoved(HostStateInfo hostState) {
      return hostState == null;
   }

   protected boolean isHostWorkerRunning(HostStateInfo hostState) {
      return hostState.isWorkerRunning();
   }

   protected void startWorkerThread(Runnable hostSyncWorker) {
      workerThreadPool.submit(hostSyncWorker);
   }

   /**
    * For each host, ops are queued and the running flag is checked inside one synchronized block.
    * Two concurrent calls for the same host therefore cannot both see the host idle and start two
    * workers. Hosts with no entry are skipped.
    */
   protected void triggerHostSync(List<String> hostMoIds, List<ProfileOp> profileOps, List<DatastoreOp> datastoreOps) {
      log.debug("Syncing hosts...");
      for (String hostMoId : hostMoIds) {
         HostStateInfo hostState = hostStateMap.get(hostMoId);
         if (isHostStateRemoved(hostState)) {
            log.debug("[HostSync {}] Not syncing host since it is removed.", hostMoId);
            continue;
         }
         synchronized (hostState) {
            hostState.putProfileOpsToQueue(profileOps);
            hostState.putDatastoreOpsToQueue(datastoreOps);

            if (!isHostWorkerRunning(hostState)) {
               try {
                  // The flag is set before the worker is submitted, so any caller that takes the
                  // lock next sees the host as busy and only queues its ops.
                  hostState.setWorkerRunning(true);
                  HostSyncWorker hostSyncWorker = new HostSyncWorker(hostMoId,
                        policyInfoCache,
                        datastoreInfoCache,
                        workerThreadPool,
                        hostStateMap,
                        vsanHealthClientManager);
                  startWorkerThread(TaskDecoratorUtil
                        .wrapOpContext(hostSyncWorker, TaskSubmitType.CHILD, null));
               } catch (Exception e) {
                  log.error("[HostSync {}] Submitting a HostSyncWorker thread encountered an exception", hostMoId, e);
               }
            }
         }
      }
   }
}
