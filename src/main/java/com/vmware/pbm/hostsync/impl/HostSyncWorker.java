package com.vmware.pbm.hostsync.impl;

import com.vmware.pbm.hostsync.DatastoreInfoCache;
import com.vmware.pbm.hostsync.DatastoreOp;
import com.vmware.pbm.hostsync.PolicyInfoCache;
import com.vmware.pbm.hostsync.ProfileOp;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vsanhealth.VsanHealthClientManager;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmHashInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Worker thread of hostSyncManager responsible for sync policyInfo and
 * datastoreInfo with a host.
 * {@link HostSyncWorker} ensures that a policyInfo or a datastoreInfo is pushed
 * to host only if cache and host are not in sync i.e., when their relative
 * computed hashes does not match.
 * In case there is an exception while syncing host, {@link HostSyncWorker}
 * retries the operation with exponential back-off.
 *
 * {@link HostSyncWorker} first pushes the pending profile changes of the host
 * and then the pending datastore changes. The host state is locked only while
 * draining or refilling these queues.
 */
public class HostSyncWorker implements Runnable {

    private static final Logger log =
         SPSLoggerFactory.getLogger(HostSyncWorker.class);

    private String hostMoId;

    private PolicyInfoCache policyInfoCache;

    private DatastoreInfoCache datastoreInfoCache;

    private VsanHealthClientManager vsanHealthClientManager;

    private ScheduledExecutorService workerThreadPool;

    private Map<String, HostStateInfo> hostStateMap;

    /**
     * The value is in seconds and limits the total back-off time a worker may spend before giving
     * up.
     */
    private static final int PERIODIC_SYNC_INTERVAL =
         Properties.getInstance().getIntProperty("pbm.periodicSyncInterval", 900);

    // Total amount of time for which we try to sync a host in case of failures
    private int totalWaitTime = 0;

    // Stores the result of the last sync operation
    private boolean isSyncError = false;

    public HostSyncWorker(String hostMoId, PolicyInfoCache policyInfoCache,
       DatastoreInfoCache datastoreInfoCache,
       ScheduledExecutorService workerThreadPool,
       Map<String, HostStateInfo> hostStateMap,
       VsanHealthClientManager vsanHealthClientManager) {
      this.hostMoId = hostMoId;
      this.policyInfoCache = policyInfoCache;
      this.datastoreInfoCache = datastoreInfoCache;
      this.workerThreadPool = workerThreadPool;
      this.hostStateMap = hostStateMap;
      this. vsanHealthClientManager = vsanHealthClientManager;
   }

   protected void setWorkerThreadPoolForUnitTest(
      final ScheduledExecutorService workerThreadPool) {
      this.workerThreadPool = workerThreadPool;
   }

   protected void setHostStateMapForUnitTest(
         final Map<String, HostStateInfo> hostStateMap) {
      this.hostStateMap = hostStateMap;
   }

   protected void setHostMoIdForUnitTest(final String hostMoId) {
      this.hostMoId = hostMoId;
   }

   protected void setPolicyInfoCacheForUnitTest(
            final PolicyInfoCache policyInfoCache) {
         this.policyInfoCache = policyInfoCache;
   }

   /**
    * Determines if the host state is removed.
    */
   protected boolean isHostStateRemoved(final HostStateInfo hostState) {
      return hostState == null;
   }

   /**
    * Returns the back-off delay in seconds for the given number of attempts.
    */
   private int exponentialBackOffTime(
         final int numAttempts) {
      // The delay doubles with each attempt: 0 attempts gives 1 second, 3 gives 8 seconds and 8
      // gives 256 seconds.
      return (int) Math.pow(2, numAttempts);
   }

   /**
    * Determines if a host is in sync with the SPS server.
    *
    * @return true if in sync. False otherwise.
    */
   protected boolean isHostInSync(
      final String hostMoId) {
      try {
         // If the host entry is gone, get returns null, and the resulting exception is caught
         // below and reported as not in sync.
         boolean is70u1Host = hostStateMap.get(hostMoId).is70u1Host();

         String spbmPolicyInfoHash =
            policyInfoCache.getSpbmComputedPolicyInfoHash(is70u1Host);
         String spbmDatastoreInfoHash =
            datastoreInfoCache.getSpbmComputedDatastoreInfoHash(is70u1Host);

         HostSpbmHashInfo hostHashInfo =
            vsanHealthClientManager.getComputedHashInfo(hostMoId);
         String hostPolicyInfoHash = hostHashInfo.getPolicyInfoHash();
         String hostDatastoreInfoHash = hostHashInfo.getDatastoreInfoHash();

         log.trace("Spbm policyInfo hash: {}. Host policyInfo Hash: {}",
            spbmPolicyInfoHash, hostPolicyInfoHash);
         log.trace("Spbm datastoreInfo hash: {}. Host datastoreInfo Hash: {}",
            spbmDatastoreInfoHash, hostDatastoreInfoHash);
         // The cache hash is the receiver, so a null cache hash throws and also ends up as not in
         // sync. A null host hash just compares unequal.
         return spbmPolicyInfoHash.equals(hostPolicyInfoHash) &&
               spbmDatastoreInfoHash.equals(hostDatastoreInfoHash);
      } catch (Throwable t) {
         log.error("[HostSync {}] Exception occurred while checking if host is inSync.",
            hostMoId, t);
         // Any failure counts as out of sync, which causes a push or a retry rather than an early
         // stop.
         return false;
      }
   }

   /**
    * Back off exponentially and schedule the current worker thread again.
    */
   protected void backOffExponentially(final HostStateInfo hostState) {
      // Retry host sync operation using exponential back-off.
      int timeToWait = exponentialBackOffTime(hostState.getNumAttempts());
      totalWaitTime = totalWaitTime + timeToWait;

      // totalWaitTime belongs to this worker instance and adds up across reschedules. Starting
      // from zero attempts, the waits 1+2+...+256 total 511 seconds. The next wait of 512 brings
      // the total to 1023, which is at least the default 900, so the worker gives up instead of
      // scheduling a tenth retry.
      if (totalWaitTime >= PERIODIC_SYNC_INTERVAL) {
         log.info("[HostSync {}] Maximum retry limit reached. Cannot sync host.", hostMoId);
         // Mark worker thread as not running since we have tried the max allowed threshold.
         hostState.setWorkerRunning(false);
         hostState.resetNumAttempts();
      } else {
         // Increment number of attempts
         isSyncError = false;
         // Attempts are incremented only when a retry is actually scheduled, so the next run backs
         // off twice as long.
         hostState.incrementNumAttempts();
         // The same instance is rescheduled, so totalWaitTime and the retry state carry over to
         // the next run.
         workerThreadPool.schedule(this, timeToWait, TimeUnit.SECONDS);
         log.info("[HostSync {}] Rescheduling worker thread again after {} seconds...",
               hostMoId, timeToWait);
      }
   }

   @Override
   public void run() {
      HostStateInfo hostState = hostStateMap.get(hostMoId);

      // A missing map entry means the host was already cleaned up, so the run ends without
      // touching the queues.
      if (isHostStateRemoved(hostState)) {
         log.debug("[HostSync {}] Not syncing host since it is removed.", hostMoId);
         return;
      }

      try {
         if (!isHostInSync(hostMoId)) {
            // Looping until the queue is empty also picks up operations queued while the previous
            // batch was being pushed.
            while (!hostState.getProfileQueue().isEmpty()) {
               final List<ProfileOp> profileOpsList = new ArrayList<>();
               // Hold the lock only while draining; profile operations queued
               // afterwards are handled by the next iteration or sync.
               synchronized (hostState) {
                  // drainTo moves everything currently queued into the local list. Only that list
                  // is pushed in this iteration.
                  hostState.getProfileQueue().drainTo(profileOpsList);
               }

               try {
                  log.debug("[HostSync {}] Removed profiles of size {} from queue",
                     hostMoId, profileOpsList.size());
                  List<HostSpbmPolicyInfo> spbmPolicyInfoList = new ArrayList<>();
                  for (ProfileOp profileOp : profileOpsList) {
                     // One policy info is pushed per drained operation, in drained order.
                     spbmPolicyInfoList.add(policyInfoCache.get(profileOp.getProfileId()));
                  }

                  try {
                     vsanHealthClientManager.pushPolicyInfo(hostMoId,
                        spbmPolicyInfoList.toArray(new HostSpbmPolicyInfo[spbmPolicyInfoList.size()]));
                  } catch (Throwable t) {
                     // Catch and log error message.
                     log.error("[HostSync {}] Error occurred while pushing policyInfo to host.",
                        hostMoId, t.getMessage());
                     isSyncError = true;
                     throw t;
                  }
               } catch (Throwable t) {
                  synchronized (hostState) {
                     // A non-empty queue means newer operations arrived during the push.
                     // Re-queuing the failed batch then could place older operations behind newer
                     // ones for the same profile, so the batch is dropped and the newer ones are
                     // synced instead.
                     if (hostState.getProfileQueue().isEmpty()) {
                        /*
                         * The failed profileOps are put back only if no new profile
                         * operations were queued while the worker was syncing the host.
                         */
                        hostState.putProfileOpsToQueue(profileOpsList);
                     }
                     // Rethrowing skips the datastore queue and lets the outer catch and the
                     // finally block decide whether to retry.
                     throw t;
                  }
               }
            }

            while (!hostState.getDatastoreQueue().isEmpty()) {
               final List<DatastoreOp> datastoreOpsList = new ArrayList<>();
               synchronized (hostState) {
                  hostState.getDatastoreQueue().drainTo(datastoreOpsList);
               }

               try {
                  log.debug("[HostSync {}] Removed datastores of size {} from queue",
                     hostMoId, datastoreOpsList.size());
                  // Fetch the spbmDatastoreInfoList corresponding to the datastores
                  // which have been removed from the queue.
                  List<HostSpbmDatastoreInfo> spbmDatastoreInfoList =
                     datastoreInfoCache.get(datastoreOpsList.stream().map(dsOp -> dsOp.getDatastoreMoId())
                        .collect(Collectors.toList()));

                  try {
                     vsanHealthClientManager.pushDatastoreInfo(hostMoId,
                        spbmDatastoreInfoList.toArray(new HostSpbmDatastoreInfo[spbmDatastoreInfoList.size()]));
                  } catch (Throwable t) {
                     // Log error message and set error status as true.
                     log.error("[HostSync {}] Error occurred while pushing datastoreInfo to host.",
                        hostMoId, t.getMessage());
                     isSyncError = true;
                     throw t;
                  }
               } catch (Throwable t) {
                  // if there is an error, we would keep the operations in the queue and re-try later.
                  synchronized (hostState) {
                     // Same rule as for profiles: the failed batch is put back only if nothing
                     // newer was queued meanwhile.
                     if (hostState.getDatastoreQueue().isEmpty()) {
                        hostState.putDatastoreOpsToQueue(datastoreOpsList);
                     }
                  }
                  throw t;
               }
            }
         }
      } catch (Throwable t) {
         log.error("[HostSync {}] Exception occurred while syncing host.", hostMoId, t);
      } finally {
         // The finally block runs after both success and failure, so every run ends in exactly one
         // outcome: cleanup, back-off, stop, or a short reschedule.
         synchronized (hostState) {
            // Removal is checked under the lock so it cannot race with whoever marks the host
            // removed. The map entry is dropped only here, once the worker has stopped.
            if (hostState.isRemoved()) {
               // if host is removed, we do not perform any sync operations for it.
               hostState.setWorkerRunning(false);
               hostState.resetNumAttempts();
               hostStateMap.remove(hostMoId);
               log.info("[HostSync {}] Marked host is now removed.", hostMoId);
               // Returning from finally also discards any throwable still pending from the try
               // block.
               return;
            } else if (isSyncError) {
               // The last push failed; retry with exponential back-off.
               backOffExponentially(hostState);
            } else {
               // The hashes are compared again after pushing, because draining the queues does not
               // prove that the host matches the cache.
               if (isHostInSync(hostMoId)) {
                  hostState.setWorkerRunning(false);
                  hostState.resetNumAttempts();
                  log.info("[HostSync {}] Host is inSync.", hostMoId);
                  return;
               }
               // Empty queues with mismatched hashes mean there is nothing left to push, so
               // waiting and re-checking is the only option.
               if (hostState.getProfileQueue().isEmpty() && hostState.getDatastoreQueue().isEmpty()) {
                  // Queues are empty but the host is still not in sync:
                  // exponential back-off.
                  backOffExponentially(hostState);
               } else {
                  // Reschedule worker thread shortly for removing
                  // latest operations from queue.
                  workerThreadPool.schedule(this, 1, TimeUnit.SECONDS);
               }
            }
         }
      }
   }
}
