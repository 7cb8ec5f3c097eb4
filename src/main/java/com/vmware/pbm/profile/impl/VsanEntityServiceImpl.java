/*
 * Applies storage policies to vSAN objects and reports a per-object status. For each spec, the
 * object's datastore is looked up in a cache and the policy content is rendered for that
 * datastore. Each host that mounts the datastore is then tried in turn until one accepts
 * reconfigureDomObject. applyProfileToSnapshotDisks turns disk and FCD entities into their vSAN
 * backing object ids and groups them by profile. It runs each group through
 * associateAndApplyVsanEntities and returns one ApplyProfileOutcome per profile id. In the first
 * path a failing spec becomes a failed or invalid status, not an exception, while any exception in
 * the second path is recorded against every profile that has no outcome yet.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.profile.BackingObjectIdToDsMorefCache;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.VsanEntityService;
import com.vmware.pbm.prov.PreProvisionService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component("vsanEntityService")
public class VsanEntityServiceImpl implements VsanEntityService {

   /**
    * Static logger shared by all instances, and also passed to SimpleTimeCounter so timings are
    * logged at debug level.
    */
   private static final Logger _log = SPSLoggerFactory.getLogger(VsanEntityServiceImpl.class);

   private final VpxdClientManager vpxdClientManager;
   private final PreProvisionService preProvisionService ;
   private final BackingObjectIdToDsMorefCache objToDataStoreCache;
   private final ProfileProviderRegistryService profileProviderRegistryService;
   private final VcQuery vcQuery;
   private final FcdManager fcdManager;

   /**
    * Only vpxdClientManager is null-checked; the other collaborators are stored as given, so a
    * null one fails only when one of its methods is first called.
    */
   public VsanEntityServiceImpl(VpxdClientManager vpxdClientManager,
                               PreProvisionService preProvService,
                               ProfileProviderRegistryService profProviderReg,
                               VcQuery vcQuery,
                               BackingObjectIdToDsMorefCache objToDataStoreCache,
                               FcdManager fcdManager) {
      this.vpxdClientManager = Preconditions.checkNotNull(
         vpxdClientManager, "vpxdClientManager");
      this.preProvisionService = preProvService;
      this.profileProviderRegistryService = profProviderReg;
      this.vcQuery = vcQuery;
      this.objToDataStoreCache = objToDataStoreCache;
      this.fcdManager = fcdManager;
   }

   @Override
   public List<AssociateAndApplyPolicyStatus> associateAndApplyVsanEntities(
         AssociateAndApplyProfileSpec[] specs) {
      // One status is added per spec, in spec order, including invalid and failed ones, so callers
      // can match results to input by index.
      List<AssociateAndApplyPolicyStatus> statuses = new ArrayList<>(specs.length);
      // The try-with-resources closes the timer even if getVcUuid or anything outside the per-spec
      // catch throws; that exception still reaches the caller.
      try (SimpleTimeCounter counter = new SimpleTimeCounter("associateAndApplyVsanEntities",
                                                       _log,
                                                       Level.DEBUG,
                                                       "AssociateAndApplyProfileSpecs = {}",
                                                             new Object[]{specs})) {
         // Handled using the classic performance counter.

         String vcUuid = vcQuery.getVcUuid();
         // Specs are handled independently: an exception for one spec is caught below and stored
         // in its status, and the loop goes on with the next spec.
         for (AssociateAndApplyProfileSpec profile : specs) {

            ProfileSpec spec = profile.getProfile();
            ServerObjectRef entity = profile.getEntity();

            AssociateAndApplyPolicyStatus status = null;

            // A null spec also fails instanceof, so it gets the invalid status too, not a failed
            // one.
            if (spec instanceof DefinedProfileSpec) {
               try {
                  DefinedProfileSpec definedSpec = (DefinedProfileSpec) spec;
                  // A profile that fails vSAN validation throws here, and the catch below turns
                  // that into a failed status holding the exception as its fault.
                  PBMUtils.validateVsanProfile(new ProfileId(definedSpec.getProfileId()),
                                               profileProviderRegistryService);
                  // The entity must be of type vsanObjectId, compared ignoring case, and have a
                  // non-empty key; any other entity gets an invalid status naming the property
                  // "entity".
                  if (entity.getObjectType().equalsIgnoreCase(
                        ServerObjectRef.ObjectType.vsanObjectId.toString()) &&
                        StringUtils.isNotEmpty(entity.key)) {
                     // valid
                     if (StringUtils.isEmpty(entity.getServerUuid())) {
                        // Changes the caller's ServerObjectRef in place, so the returned status
                        // shows the VC uuid that was filled in.
                        entity.setServerUuid(vcUuid);
                     }
                     status = associateAndApplyVsanObject(entity, definedSpec);
                  } else {
                     // invalid
                     _log.info("Invalid entity : " + entity.objectType);
                     status = createInvalidPolicyStatus(entity, "Invalid entity", "entity");
                  }

               } catch (Exception e) {
                  _log.error("Exception in associate profile: ", e);
                  // Unlike createInvalidPolicyStatus, this keeps the original exception as the
                  // fault and uses the failed status.
                  status = new AssociateAndApplyPolicyStatus();
                  status.setEntity(entity);
                  status.setStatus(AssociateAndApplyPolicyStatus.PolicyStatus.failed.name());
                  status.setFault(e);
               }
            } else {
               _log.info("Invalid Profile Spec : " + spec);
               status = createInvalidPolicyStatus(entity, "Invalid Profile Spec", "ProfileSpec");
            }
            statuses.add(status);
         }

      }
      return statuses;
   }

   /**
    * Applies policy on vsan object.
    * @param entity
    *            ServerObjectRef
    * @param spec
    *            DefinedProfileSpec
    * @return AssociateAndApplyPolicyStatus.
    * @throws Exception
    *            exception.
    */
   private AssociateAndApplyPolicyStatus associateAndApplyVsanObject(ServerObjectRef entity,
         DefinedProfileSpec spec) throws Exception {

      // The cache maps a vSAN object key to its datastore; a miss throws a PBM fault, which the
      // caller's per-spec catch turns into a failed status.
      ManagedObjectReference dsMoref = objToDataStoreCache.get(entity.key);
      if (dsMoref == null) {
         throw ExceptionUtil.createPbmFault(
            "[associateAndApplyVsanObject] The entity is invaild "
            + "or not known by any of the currently online hosts in each datastore"
               +  entity.toString());
      }
      // The hub names the datastore by moref type and value; it is used both to render the policy
      // and to create the Datastore stub below.
      PlacementHub hub = new PlacementHub(dsMoref.getType(), dsMoref.getValue());
      ProfileId profileId = new ProfileId(spec.getProfileId());
      // The policy is rendered once, with the spec's replication spec and profile params, and the
      // same string is sent to whichever host accepts it.
      String policyStr = preProvisionService.retrieveContentAsString(
            profileId, hub, spec.getReplicationSpec(), spec.getProfileParams());

      boolean added = false;
      AssociateAndApplyPolicyStatus status = new AssociateAndApplyPolicyStatus();
      status.setEntity(entity);
      Datastore ds = vpxdClientManager.createVmomiStub(Datastore.class, hub.getHubId());
      // Hosts are tried in mount order; the break after the first success means the object is
      // reconfigured through only one host. An exception from one host is logged and the next host
      // is tried.
      for (Datastore.HostMount hm : ds.getHost()) {
         try {
            HostSystem hs = vpxdClientManager.createVmomiStub(HostSystem.class, hm.getKey());
            VsanInternalSystem vsanIntSys = vpxdClientManager.createVmomiStub(
                  VsanInternalSystem.class, hs.getConfigManager().getVsanInternalSystem());

            vsanIntSys.reconfigureDomObject(entity.getKey(), policyStr);
            _log.debug("Applied the policy {} on Object Key {}", profileId, entity.getKey());

            added = true;
            break;
         } catch (Exception e) {
            _log.warn("[associateAndApplyVsanObject] Setting policy on hostmount with key "
                       + hm.getKey() + " failed. Trying next hostmount", e);

         }
      }

      // If no host succeeded, either because every call threw or because the datastore has no
      // mounts, a failed status with a new PBM fault is returned instead of throwing.
      if (added) {
         _log.info("Successfully applied the policy {} for entity {} : ",
                   profileId, entity.getKey());
         status.setStatus(AssociateAndApplyPolicyStatus.PolicyStatus.success.name());
      } else {
         _log.error("[associateAndApplyVsanObject] No VSAN host "
                    + "responded to reconfigureDomObject call for : " + entity.toString());
         PBMFault fault = ExceptionUtil.createPbmFault(
            "No VSAN host responded to reconfigureDomObject call for : " + entity.toString());
         status.setStatus(AssociateAndApplyPolicyStatus.PolicyStatus.failed.name());
         status.setFault(fault);
      }
      return status;
   }

   /**
    * Builds an invalid status whose InvalidArgument fault names the offending property, so callers
    * can tell bad input apart from runtime failures.
    */
   private AssociateAndApplyPolicyStatus createInvalidPolicyStatus(ServerObjectRef entity,
                                                                   String message,
                                                                   String invalidProperty) {
      InvalidArgument invalidFault =
         ExceptionUtil.createInvalidArgumentException(message, invalidProperty);

      AssociateAndApplyPolicyStatus status = new AssociateAndApplyPolicyStatus();
      status.setEntity(entity);
      status.setStatus(AssociateAndApplyPolicyStatus.PolicyStatus.invalid.name());
      status.setFault(invalidFault);

      return status;
   }

   @Override
   public Map<String, ApplyProfileOutcome> applyProfileToSnapshotDisks(final
                                                                      Collection<ServerObjectRef>
                                                                         entities,
                                                                   Map<String,
                                                                        QueryProfileResult>
                                                                      entityToProfileResult,
                                                                   Map<String,
                                                                      DefinedProfileSpec>
                                                                         profileIdToSpec) {

      // Keyed by profile unique id; one outcome per profile, not per entity.
      Map<String, ApplyProfileOutcome> finalResult = new HashMap<>();
      try (SimpleTimeCounter counter =
                 new SimpleTimeCounter("applyProfileToSnapshotDisks", _log, Level.DEBUG)) {
         // Handled using the classic performance counter


         Map<String, List<String>> entityToBackingIds = getBackingIdsOfEntities(entities);
         // When no disk or FCD backing ids are found, an empty map is returned at once, not one
         // outcome per profile.
         if (MapUtils.isEmpty(entityToBackingIds)) {
            return Collections.emptyMap();
         }

         // construct a <ProfileId -> List<AssociateAndApplyProfileSpec>> map
         Map<String, List<AssociateAndApplyProfileSpec>> profileIdToSpecs
               = constructProfileIdToAssociateSpecsMap(entityToBackingIds, entityToProfileResult,
                                                       profileIdToSpec);

         // Each profile's specs go out as one batch; per-object failures show up inside the
         // returned statuses, not as exceptions.
         for (Map.Entry<String, List<AssociateAndApplyProfileSpec>> entry :
            profileIdToSpecs.entrySet()) {

            List<AssociateAndApplyPolicyStatus> status =
                  associateAndApplyVsanEntities(entry.getValue().toArray(
                        new AssociateAndApplyProfileSpec[entry.getValue().size()]));

            // The outcome holds the profile id and its statuses; the other two arguments are null,
            // and the fault slot is used only in the catch below.
            finalResult.put(entry.getKey(),
                              new ApplyProfileOutcome(new ProfileId(entry.getKey()),
                                                          null,
                                                status.toArray(
                                                      new AssociateAndApplyPolicyStatus
                                                         [status.size()]), null));
         }

      } catch (Exception e) {
         //A single failure aborts the whole operation,
         //so we simply add the same exception for all profiles without a result yet
         Exception fault = ExceptionUtil.convertException(e, MethodFault.class);
         // putIfAbsent keeps outcomes already built before the failure. For example, if profile A
         // completed and profile B then threw, A keeps its statuses and B gets the shared fault.
         // Only the first profile id of each QueryProfileResult is used.
         for (Map.Entry<String, QueryProfileResult> entry : entityToProfileResult.entrySet()) {
            finalResult.putIfAbsent(entry.getValue().getProfileId()[0].getUniqueId(),
                                    new ApplyProfileOutcome(entry.getValue().getProfileId()[0],
                                                            null,
                                                            null,
                                                            fault));
         }
      }
      _log.debug("ApplyProfileToDiskChain final result is = {}", finalResult);
      return finalResult;
   }

   /*
         returns map keyed by profileid, and having entry for all
         vsanBackingIds of entities(disks+fcds) corresponding to that profile
    */
   private Map<String, List<AssociateAndApplyProfileSpec>>
            constructProfileIdToAssociateSpecsMap(Map<String, List<String>> entityToBackingIds,
                                                  Map<String, QueryProfileResult> entityToProfResult,
                                                  Map<String, DefinedProfileSpec> profileIdToSpec) {

      // Every ServerObjectRef built here carries this uuid, so associateAndApplyVsanEntities never
      // needs to fill in a missing server uuid for them.
      String vcUuid = vcQuery.getVcUuid();
      Map<String, List<AssociateAndApplyProfileSpec>> profileIdToSpecs = new HashMap<>();

      for (Map.Entry<String, List<String>> entry : entityToBackingIds.entrySet()) {
         // Each entity key from the backing map must be present in entityToProfResult; only the
         // first profile id of its result is used.
         String profileId = entityToProfResult.get(entry.getKey()).getProfileId()[0].getUniqueId();
         List<AssociateAndApplyProfileSpec> spec = profileIdToSpecs
               .getOrDefault(profileId, new ArrayList<>());
         //AssociateAndApplyProfileSpec
         for (String backing : entry.getValue()) {
            // If profileIdToSpec has no entry for the profile, the spec is null, and
            // associateAndApplyVsanEntities reports that object as an invalid profile spec.
            spec.add(new AssociateAndApplyProfileSpec(new ServerObjectRef(
                  ServerObjectRef.ObjectType.vsanObjectId.toString(), backing, vcUuid),
                                                      profileIdToSpec.get(profileId)));
         }

         profileIdToSpecs.put(profileId, spec);
      }

      return  profileIdToSpecs;
   }

   /*
      Returns a map containing the entity id vs list of backing objectIds.
    */
   private Map<String, List<String>>
            getBackingIdsOfEntities(Collection<ServerObjectRef>
                                       entities) throws Exception {

      // Entities are grouped by object type string; only virtualDiskId and virtualDiskUUID
      // entities are looked at below, and other types are ignored.
      Map<String, Collection<ServerObjectRef>> aggregatedEntities = ServerObjectRefUtils
            .aggregateEntityByType(entities);

      Map<String, List<String>> finalEntities = new HashMap<>();
      // Get all disks chain ids
      Collection<ServerObjectRef> diskEntities =
            aggregatedEntities.get(ServerObjectRef.ObjectType.virtualDiskId.toString());
      if (CollectionUtils.isNotEmpty(diskEntities)) {
         Map<String, List<String>> backingObjetcs =
               vcQuery.fetchBackingObjectIdOfVsanDiskChain(diskEntities);
         // The keys are entity ids and the values are the backing object ids of each disk's chain.
         finalEntities.putAll(backingObjetcs);
      }

      // Get all FCD chain ids
      Collection<ServerObjectRef> fcdEntities =
            aggregatedEntities.get(ServerObjectRef.ObjectType.virtualDiskUUID.toString());
      // FCD ids are first mapped to their datastore URLs by fcdManager, and that map is what the
      // snapshot-chain lookup takes.
      if (CollectionUtils.isNotEmpty(fcdEntities)) {
         // First map the fcds to their datastore urls
         Map<String, List<String>> backingObjetcs =
               vcQuery.fetchBackingObjectIdOfVsanFcdSnapshotChain(fcdManager
                                                                         .getFcdIdToDatastoreUrl
                                                                            (fcdEntities));
         // putAll runs after the disk results, so if the same key came back from both lookups, the
         // FCD list replaces the disk list.
         finalEntities.putAll(backingObjetcs);
      }
      _log.debug("Map of entity key to snapshot backingIds = {} ", finalEntities);
      return finalEntities;
   }
}
