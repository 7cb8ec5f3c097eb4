/*
 * Builds per-cluster capacity reports for storage policies by combining inventory queries with the
 * placement solver. For each cluster, its mounted datastores are turned into placement hubs and
 * the solver is asked which profiles those datastores are compatible with. Capacities come from
 * one datastore-summary map fetched up front for every mounted datastore. Types move between the
 * vAPI model and the binding model through the shared Dozer mapper, or by copying hub id and type
 * into and out of managed object references. Solver calls are asynchronous but are waited on
 * through a blocking future.
 */
package com.vmware.pbm.vapi;

import com.vmware.api.pbm.placement.DatastoreCapacityInfo;
import com.vmware.api.pbm.placement.PlacementHub;
import com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster;
import com.vmware.pbm.vapi.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.ProfileToDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreSummary;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.dozer.Mapper;
import org.slf4j.Logger;

public class VapiPlacementSolverImpl {

   private static final Logger log = SPSLoggerFactory.getLogger(VapiPlacementSolverImpl.class);
   private final PlacementSolver _placementSolver;
   private final VcQuery _vcQuery;

   public VapiPlacementSolverImpl(PlacementSolver placementSolver, VcQuery vcQuery) {
      _placementSolver = placementSolver;
      _vcQuery = vcQuery;
   }

   /**
    * Maps the vAPI hubs to binding hubs, calls the solver with a blocking future and waits for the
    * result. When the call fails or yields no entries it logs and returns null, so callers must
    * check for null rather than for an empty list.
    */
   private List<ProfileToDatastoreInfo> fetchProfileToCompatibleDatastores(List<PlacementHub> datastores) {
      List<ProfileToDatastoreInfo> resultProfToDsInfo = null;
      Future<ProfileToDatastoreInfo[]> profToDsInfoFuture = new BlockingFuture<>();
      List<com.vmware.vim.binding.pbm.placement.PlacementHub> _placementHubs = new ArrayList<>();
      Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
      for (PlacementHub datastore : datastores) {
         com.vmware.vim.binding.pbm.placement.PlacementHub _placementHub =
            dozerMapper.map(datastore, com.vmware.vim.binding.pbm.placement.PlacementHub.class);
         _placementHubs.add(_placementHub);
      }
      _placementSolver.getProfileToCompatibleDatastores(_placementHubs.stream().toArray(com.vmware.vim.binding.pbm.placement.PlacementHub[]::new),
            profToDsInfoFuture);
      ProfileToDatastoreInfo[] retrievedProfToDsInfo = null;
      try {
         retrievedProfToDsInfo = profToDsInfoFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error("[fetchProfileToCompatibleDatastores] Exception occurred while fetching profile to compatible datastore info", e);
      }
      if (retrievedProfToDsInfo == null || retrievedProfToDsInfo.length == 0) {
         log.warn("[fetchStorageCompatibilityInfo] Profile to compatible datastore info not found");
      } else {
         resultProfToDsInfo =
            Arrays.asList(retrievedProfToDsInfo).stream().collect(Collectors.toList());
      }
      return resultProfToDsInfo;
   }

   /**
    * The moref value becomes the hub id and the moref type becomes the hub type;
    * convertPlacementHubToMoref does the reverse, so a datastore reference survives the round
    * trip.
    */
   private List<PlacementHub> convertMorefToPlacementHub(List<ManagedObjectReference> dsMorefs) {
      List<PlacementHub> hubs = new ArrayList<>();
      dsMorefs.stream().forEach(e -> {
         PlacementHub hub = new PlacementHub();
         hub.setHubId(e.getValue());
         hub.setHubType(e.getType());
         hubs.add(hub);
      });
      return hubs;
   }

   private ManagedObjectReference convertPlacementHubToMoref(PlacementHub hub) {
      ManagedObjectReference dsMoref = new ManagedObjectReference();
      dsMoref.setType(hub.getHubType());
      dsMoref.setValue(hub.getHubId());
      return dsMoref;
   }

   private List<PlacementHub> retreiveAllPlacementHubs() {
      ManagedObjectReference[] allDatastores = _vcQuery.getAllDatastores();
      return convertMorefToPlacementHub(Arrays.asList(allDatastores));
   }

   /**
    * Returns one entry per cluster and compatible profile pair. The list is empty, not null, when
    * the cluster map or the summaries are missing, and a cluster whose solver call yields nothing
    * is logged and skipped.
    */
   public List<ProfileCapacityInfoForCluster> retrieveProfileCapacityInfoForAllClusters() {
      List<ProfileCapacityInfoForCluster> profCapInfoForclusters = new ArrayList<>();
      Map<ManagedObjectReference, List<ManagedObjectReference>> clusterToDatastores = null;
      Map<String, DatastoreSummary> dsSummary = null;

      clusterToDatastores = _vcQuery.fetchMountedDSforAllClusters();

      if (clusterToDatastores != null) {
         Set<String> allDatastores = new HashSet<>();
         for (Map.Entry<ManagedObjectReference, List<ManagedObjectReference>> entry: clusterToDatastores.entrySet()) {
            // Collect the datastores mounted on all clusters to fetch their summaries in one call
            allDatastores.addAll(entry.getValue().stream().map(e -> e.getValue()).collect(Collectors.toSet()));
         }
         // Summaries are requested by moref value, the same string that later serves as the hub
         // id, so the lookups by hubId below match these keys.
         dsSummary = _vcQuery.getDatastoreSummary(allDatastores);
      }

      if (clusterToDatastores != null && dsSummary != null) {
         String vcUuid = _vcQuery.getVcUuid();
         Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
         String clusterId = null;
         String profileId = null;

         for (Map.Entry<ManagedObjectReference, List<ManagedObjectReference>> entry: clusterToDatastores.entrySet()) {
            List<ProfileToDatastoreInfo> profToDSInfos =
               fetchProfileToCompatibleDatastores(convertMorefToPlacementHub(entry.getValue()));
            if (profToDSInfos != null) {
               for(ProfileToDatastoreInfo profToDSInfo: profToDSInfos) {
                  ProfileCapacityInfoForCluster profCapInfoCluster = new ProfileCapacityInfoForCluster();
                  // The cluster moref is turned into a global id qualified by the vCenter UUID,
                  // and the composite key joins it with the profile id: cluster id C and profile
                  // id P give "C:P".
                  clusterId = CisIdConverter.toGlobalCisId(entry.getKey(), vcUuid);
                  profileId = profToDSInfo.getProfile().getUniqueId();
                  profCapInfoCluster.setClusterIdToProfileId(clusterId + ":" + profileId);
                  profCapInfoCluster.setClusterId(clusterId);
                  profCapInfoCluster.setProfileId(profileId);
                  profCapInfoCluster.setProfileName(profToDSInfo.getProfile().getName());
                  // Totals are summed over the profile's compatible datastores in this cluster:
                  // datastores with capacities 100 and 200 and free space 40 and 60 give a total
                  // of 300 and free space of 100.
                  long totalCapacity = 0;
                  long freeCapacity = 0;
                  List<DatastoreCapacityInfo> dsCapacityInfos = new ArrayList<>();
                  String hubId = null;
                  for (com.vmware.vim.binding.pbm.placement.PlacementHub placementHub : profToDSInfo.getDatastores()) {
                     // Null hubs in the solver result are skipped and add nothing to the totals or
                     // to the datastore list.
                     if (placementHub != null) {
                        PlacementHub _placementHub = dozerMapper.map(placementHub, PlacementHub.class);
                        hubId = _placementHub.getHubId();
                        totalCapacity = totalCapacity + dsSummary.get(hubId).getCapacity();
                        freeCapacity = freeCapacity + dsSummary.get(hubId).getFreeSpace();

                        DatastoreCapacityInfo dsCapacityInfo = new DatastoreCapacityInfo();
                        // The hub is mapped back to a moref so the datastore id in the report
                        // takes the same global id form as the cluster id.
                        dsCapacityInfo.setDatastore(CisIdConverter.toGlobalCisId(
                           convertPlacementHubToMoref(_placementHub), vcUuid));
                        dsCapacityInfo.setName(dsSummary.get(hubId).getDsName());
                        dsCapacityInfo.setType(dsSummary.get(hubId).getDsType());
                        dsCapacityInfo.setTotalCapacity(dsSummary.get(hubId).getCapacity());
                        dsCapacityInfo.setTotalFreeCapacity(dsSummary.get(hubId).getFreeSpace());
                        dsCapacityInfos.add(dsCapacityInfo);
                     }
                  }
                  profCapInfoCluster.setTotalCapacity(totalCapacity);
                  profCapInfoCluster.setTotalFreeCapacity(freeCapacity);
                  profCapInfoCluster.setDatastores(dsCapacityInfos);
                  profCapInfoForclusters.add(profCapInfoCluster);
               }
            } else {
               log.warn("[retrieveProfileCapacityInfoForAllClusters] Profile to compatible datastore info not retrieved for cluster: {}",
                  entry.getKey().getValue());
            }
         }
      }
      return profCapInfoForclusters;
   }
}
