package com.vmware.pbm.hostsync;

import java.util.List;

/**
 * Keeps active hosts in step with profile and datastore state held by PBM.
 */
public interface HostSyncManager {
   void initializeVsanHealthClient();

   void initializeHostStateAndSync(List<String> activeHosts);

   // caches given profileIds and syncs its state with active hosts.
   void cacheProfilesAndSync(List<ProfileOp> profileOps);

   /*
    * invalidates given profileIds cache and syncs its state with active hosts.
    * If input profileId op is to clear all the states, it clears and syncs all active hosts with latest states from PBM.
    */
   void invalidateProfilesAndSync(List<ProfileOp> profileOps);

   /**
    * Each op names one datastore and whether it is unmounted.
    */
   void cacheDatastoresAndSync(List<DatastoreOp> datastoreOps);

   void invalidateDatastoresAndSync(List<DatastoreOp> datastoreOps);

   // Clears, syncs states for given series of hostIds
   void clearHostState(List<String> hostIds);
}
