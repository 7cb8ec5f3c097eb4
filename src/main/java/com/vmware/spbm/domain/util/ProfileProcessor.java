package com.vmware.spbm.domain.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.pbm.util.ThreadPoolFactory.ThreadPoolTypeEnum;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.SchemaNamespaceInfo.ProviderInfo;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.exceptions.CommonException;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.VmodlAssertions;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 *
 * Parses the Profiles
 *
 */
public class ProfileProcessor {
   private static Logger _logger = SPSLoggerFactory.getLogger(ProfileProcessor.class);

   private ProfileManager profileManager;
   private VcQuery _vcQuery;
   private PersistenceManager _persistenceManager;
   private ExecutorService _executor = ThreadPoolFactory
         .getThreadPool(ThreadPoolTypeEnum.VCQUERY);
   private StorageService _storageService;
   private PolicyDataCache _policyDataCache;
   private FcdManager fcdManager;

   private final static String CONCAT_KEY = "##"; // Lets hope no one uses this key inside the namespace :)

   // ======== Setter methods ====================

   public void setProfileManager(ProfileManager _profileManager) {
      profileManager = _profileManager;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this._vcQuery = vcQuery;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this._persistenceManager = persistenceManager;
   }

   public void setStorageService(StorageService storageService) {
      this._storageService = storageService;
   }

   public void setPolicyDataCache(PolicyDataCache policyDataCache) {
      this._policyDataCache = policyDataCache;
   }

   public void setFcdManager(FcdManager fcdManager) {
      this.fcdManager = fcdManager;
   }

   // ======== Class methods ====================

   /**
    * Gets the profiles associated with set of Entities
    *
    * @param entities
    *           the Set of Server Objects
    * @return the String Profile Id map
    * @throws InterruptedException
    *            if an ongoing operation is interrupted
    * @throws ExecutionException
    *            Thrown when attempting to retrieve the result of a task that
    *            aborted by throwing an exception.
    */
   private Map<String, String> getSorProfileId(
         Set<ServerObjectRef> entities, Map<String, Exception> entityFaultMap)
         throws InterruptedException, ExecutionException {
      if (CollectionUtils.isEmpty(entities)) {
         return Collections.emptyMap();
      }
      @SuppressWarnings({ "unchecked", "rawtypes" })
      Future<QueryProfileResult[]> f = new BlockingFuture();
      Map<String, String> result = new HashMap<String, String>();

      profileManager.queryAssociatedProfiles(entities.toArray(new ServerObjectRef[entities.size()]), f);

      // f.get() blocks until queryAssociatedProfiles completes.
      QueryProfileResult[] profileResultList = f.get();
      // Only the first associated profile id is kept per entity. Entities with no profile and no
      // fault are left out of both maps.
      for (QueryProfileResult profileResult : profileResultList) {
         ProfileId[] profileId = profileResult.getProfileId();
         if (profileId != null && profileId.length > 0) {
            String profileID = profileId[0].getUniqueId();
            Preconditions.checkNotNull(profileResult.getObject(), "entity cannot be null");
            String entityKey = profileResult.getObject().getKey();
            Preconditions.checkNotNull(entityKey, "entityKey cannot be null");
            result.put(entityKey, profileID);
         } else {
            Exception fault = profileResult.getFault();
            if (fault != null) {
               // add the fault to the map
               entityFaultMap.put(profileResult.getObject().getKey(), fault);
            }
         }
      }

      _logger.trace("Entity to Profile Id map: {}", result);
      return result;
   }

   /**
    * Maps Profile Identifiers to the corresponding Profiles.
    *
    * @param profileIds
    *           the Profile Identifiers to map
    * @return Profile Identifers to corresponding Profiles map
    * @throws Exception
    */
   public Map<String, Profile> getProfileIdsToProfiles(Set<String> profileIds) throws Exception {
      Map<String, Profile> result = new HashMap<String, Profile>();
      if (CollectionUtils.isEmpty(profileIds)) {
         return result;
      }

      @SuppressWarnings({ "rawtypes", "unchecked" })
      Future<com.vmware.vim.binding.pbm.profile.Profile[]> f = new BlockingFuture();
      ProfileId[] profileIDs = new ProfileId[profileIds.size()];
      int i = 0;
      for (String profileId : profileIds) {
         ProfileId id = new ProfileId(profileId);
         profileIDs[i++] = id;
      }
      profileManager.retrieveContent(profileIDs, f);
      // Null entries in the returned array are skipped. The result is keyed by the domain
      // profile's own id, not by the requested id.
      try {
         // now retrieve the profiles
         com.vmware.vim.binding.pbm.profile.Profile[] profiles = f.get();
         Preconditions.checkNotNull(profiles, "profile array cannot be null");

         for (com.vmware.vim.binding.pbm.profile.Profile profile : profiles) {
            Profile domainProfile = null;
            if (profile != null) {
               domainProfile = Profile.convertToDomainProfile(
                     profile);
               result.put(domainProfile.getProfileId(), domainProfile);
            }
         }
         return result;
      } catch (Exception ex) {
         _logger.error("Error getting profiles from profile IDs: {}", profileIds, ex);
         throw ex;
      }
   }

   private Profile getProfileIdToProfile(String profileId) throws Exception {
      Set<String> profileIds = new HashSet<>();
      profileIds.add(profileId);
      Map<String, Profile> profiles = getProfileIdsToProfiles(profileIds);
      // This assumes the id resolved to a profile. An empty result throws NoSuchElementException.
      return profiles.values().iterator().next();
   }

   /**
    * 1. Finds all the capabilities in a sub profile.
    * 2. Resolves capabilities with namespace data services (example: FLASH, ENCRYPTION)
    * @param subprofile the sub profile under consideration
    * @return Set of CapabilityInstance
    * @throws Exception
    */
   public Set<CapabilityInstance> flattenSubProfile(SubProfile subprofile) throws Exception {
      Set<CapabilityInstance> result = new HashSet<>();
      for (CapabilityInstance capability : subprofile.getCapabilityInstances()) {
         String namespace = capability.getNamespace().getValue();
         // Capabilities in the data-service namespace refer to another profile by id. That
         // profile's first sub profile is flattened recursively and replaces the reference. A
         // cycle of such references would recurse without end.
         if ("com.vmware.storageprofile.dataservice".equals(namespace)) {
            String profileid = capability.getId();
            Profile domainProfile = getProfileIdToProfile(profileid);
            Set<CapabilityInstance> dspInstances = flattenSubProfile(
                     domainProfile.getSubProfiles().get(0));
            result.addAll(dspInstances);
         } else {
            result.add(capability);
         }
      }
      _logger.trace("[flattenSubProfile]: Subprofile: {}, Flattened: {}", subprofile, result);
      return result;
   }

   /**
    * Flatten the Profile and filter the Capability based on the supplied Filter
    * @param profile the Profile to be flattened
    * @param capabilityFilter the Predicate of type Capability
    * @return Set of Filtered CapabilityInstances
    * @throws CommonException
    */
   public Set<CapabilityInstance> flattenProfile(Profile profile,
         Predicate<CapabilityInstance> capabilityFilter) throws CommonException {
      Assertions.checkNotNulls(profile, capabilityFilter);

      // Returns the first non-empty filtered capability set among the sub profiles
      for (SubProfile subProfile : profile.getSubProfiles()) {
         try {
            Set<CapabilityInstance> capabilitiesOfSubProfile = flattenSubProfile(subProfile);
            _logger.trace("[flattenProfile] Unfiltered capset:{}", capabilitiesOfSubProfile);
            final Set<CapabilityInstance> desiredSet = capabilitiesOfSubProfile.stream()
                  .map(c -> {
                     // If the capability is of type IOFILTERS, then use as is else convert to IOFILTERS if possible
                     CapabilityInstance ci = c.getNamespace().equalsIgnoreCase("IOFILTERS") ?
                           c : c.convertIOFilterCapability(this);
                     // If the capability instance is not same as the original, i.e., it was converted to
                     // an IOFilter then relink, the parent property instance since the PI and DT ids have changed.
                     if (ci != c) {
                        // Fix the parent once converted to IOFILTERS instance
                        ci.getChildren().stream().forEach(p -> p.setParent(ci));
                     }
                     return ci;
                  })
                  .filter(capabilityFilter)
                  .collect(Collectors.toSet());
            _logger.trace("[flattenProfile] Filtered capset:{}", desiredSet);
            if (CollectionUtils.isNotEmpty(desiredSet)) {
               return desiredSet;
            }
         } catch (Exception ex) {
            throw CommonException.fromEx(ex, "Failed to flatten the profile %s",
                  profile.getProfileId());
         }
      }
      return Collections.emptySet();
   }

   /**
    * Expand VirtualMachineAndDisk to list of disks with key.
    * @param entityList
    * @return EntitySubjects for entities that could not be expanded successfully. Null otherwise.
    */
   private Set<EntitySubject> expandEntities(Set<ServerObjectRef> entityList) {
      // Find VirtualMachineAndDisks entities.
      List<ManagedObjectReference> entitiesToExpand = new LinkedList<>();
      // The iterator is used so that VirtualMachineAndDisks refs can be removed in place while
      // scanning.
      Iterator<ServerObjectRef> iterator = entityList.iterator();
      while (iterator.hasNext()) {
         ServerObjectRef entityId = iterator.next();
         if (entityId.getObjectType().equals(
               ServerObjectRef.ObjectType.virtualMachineAndDisks.name())) {
            entitiesToExpand.add(new ManagedObjectReference(CommonVpxType.VM_TYPE,
                  entityId.getKey(), entityId.getServerUuid()));
            iterator.remove();
         }
      }

      if (!entitiesToExpand.isEmpty()) {
         _logger.debug("VirtualMachineAndDisks entities to expand: {}", entitiesToExpand);
         Map<String, List<String>> vmToDisksMap = null;
         try {
            vmToDisksMap = _vcQuery.getDiskKeysForVms(entitiesToExpand);
         } catch (Exception e) {
            _logger.warn("Error retrieving disk keys for: {}", entitiesToExpand, e);
            // If the disk-key query fails, the VMs have already been removed from entityList and
            // are returned only as error subjects.
            return ComplianceUtil.getErrorEntitySubjects(entitiesToExpand, e);
         }

         for (ManagedObjectReference entityToExpand : entitiesToExpand) {
            final String vmMoValue = entityToExpand.getValue();
            _logger.trace(
                  "Expanding {} with type VirtualMachineAndDisks to individual items.", vmMoValue);
            // add config
            ServerObjectRef sor = ServerObjectRefUtils.getServerObjectRef(entityToExpand);
            // The VM is added back as its own config ref, plus one ref per disk key. VMs missing
            // from the map contribute only their config ref.
            entityList.add(sor);
            _logger.trace("Adding VM config {} to entityList.", sor);
            // add disks
            if (vmToDisksMap.get(vmMoValue) != null) {
               for (final String diskKey : vmToDisksMap.get(vmMoValue)) {
                  ServerObjectRef diskSor =
                        ServerObjectRefUtils.getServerObjectRef(entityToExpand, diskKey);
                  _logger.trace("Adding disk {} to entityList.", diskSor);
                  entityList.add(diskSor);
               }
            }
         }

      }
      // Null means every VM was expanded; callers check for null rather than for an empty set.
      return null;
   }

   /**
    * Returns the Entities paired with their EntitySubjects
    * @param entityList Set of entities to be processed
    * @return Set of pair of Entity to EntitySubject
    * @throws Exception
    */
   public Set<Pair<Entity, EntitySubject>> getEntitySubjects(Set<ServerObjectRef> entityList) throws Exception {
      Collection<EntitySubject> entitySubjectsWithFaults;
      // Before doing any actual processing, expand VirtualMachineAndDisk to list of disks with key.
      entitySubjectsWithFaults = expandEntities(entityList);

      Map<String, Exception> associationFaultMap = new HashMap<>();
      Map<String, String> profileIDMap = getSorProfileId(entityList, associationFaultMap);
      Set<String> profileIds = new HashSet<>(profileIDMap.values());
      Map<String, Profile> profileMap = getProfileIdsToProfiles(profileIds);

      // Aggregate entities with their futures.
      Map<ServerObjectRef, java.util.concurrent.Future<Pair<Entity, EntitySubject>>> entitySubjectList = new HashMap<>();

      // fetch all the VM homes at once for the batched entities
      List<ServerObjectRef> vmMorList = entityList.stream()
            .filter(sor -> sor.getObjectType().equals(ObjectType.virtualMachine.toString()))
            .collect(Collectors.toList());
      Map<ServerObjectRef, ManagedObjectReference> vmToHomeDsMorefMap = _vcQuery.queryVmHomeDatastores(vmMorList);

      // The VM-home map is re-keyed by the entity key string for the builders. Duplicate keys from
      // different servers would make toMap throw.
      Map<String, ManagedObjectReference> vmHomeToDatastoreMap = vmToHomeDsMorefMap.entrySet().stream()
            .collect(Collectors.toMap(entry -> entry.getKey().getKey(), entry -> entry.getValue()));

      for (ServerObjectRef entity : entityList) {
         Callable<Pair<Entity, EntitySubject>> worker = new EntitySubjectBuilder(entity, this,
               profileIDMap, profileMap, associationFaultMap, vmHomeToDatastoreMap);
         entitySubjectList.put(entity, _executor.submit(worker));
      }

      Set<Pair<Entity, EntitySubject>> result = new HashSet<>();
      // Each future is waited on separately. A failed entity yields a (null, error subject) pair
      // instead of aborting the whole batch.
      for (Map.Entry<ServerObjectRef, java.util.concurrent.Future<Pair<Entity, EntitySubject>>> entry : entitySubjectList.entrySet()) {
         ServerObjectRef key = entry.getKey();
         try {
            java.util.concurrent.Future<Pair<Entity, EntitySubject>> entitySubjectFuture = entry.getValue();
            Pair<Entity, EntitySubject> subjectPair = entitySubjectFuture.get();
            _logger.trace("Populating entity subject: {}", subjectPair);
            result.add(subjectPair);
         } catch (Exception e) {
            Exception e1 = e;
            if (e1 instanceof ExecutionException) {
               // The cause is unwrapped so that the error subject carries the worker's failure
               // rather than the executor's wrapper.
               e1 = new Exception(e1.getCause());
            }

            _logger.error("Exception occurred getting entity details for entity {}:", key,
                  e1);

            result.add(Pair.of(null, ComplianceUtil.getErrorEntitySubject(key, e1)));
         }

      }

      // Add in the subjects with faults, extracted from disk key queries.
      if (entitySubjectsWithFaults != null) {
         Set<Pair<Entity, EntitySubject>> entitySubjectPairsWithFaults = entitySubjectsWithFaults
               .stream().map(subject -> Pair.of((Entity) null, subject)).collect(Collectors.toSet());
         result.addAll(entitySubjectPairsWithFaults);
      }
      return result;
   }

   /**
    * Returns set of EntitySubject for set a Entity's
    * @param entityList Set of entities to be processed
    * @return Set of EntitySubject
    * @throws Exception
    */
   public Set<EntitySubject> getEntitySubjectsForEntities(Collection<Entity> entityList)
         throws Exception {
      Map<String, Exception> associationFaultMap = new HashMap<>();
      Map<String, String> profileIDMap = getSorProfileId(
            entityList.stream().filter(e -> !e.isVsanFileService()).map(e -> e.asServerObjectRef())
                  .collect(Collectors.toSet()),
            associationFaultMap);

      Set<String> profileIds = new HashSet<>(profileIDMap.values());
      Map<String, Profile> profileMap = getProfileIdsToProfiles(profileIds);
      Map<Entity, java.util.concurrent.Future<Pair<Entity, EntitySubject>>> entitySubjectList = new HashMap<>();

      for (Entity entity : entityList) {
         Callable<Pair<Entity, EntitySubject>> worker =
               new EntitySubjectBuilder(entity, this,
                     profileIDMap, profileMap, associationFaultMap);
         entitySubjectList.put(entity, _executor.submit(worker));
      }

      Set<EntitySubject> result = new HashSet<>();
      for (Map.Entry<Entity, java.util.concurrent.Future<Pair<Entity, EntitySubject>>> entry : entitySubjectList
            .entrySet()) {
         Entity entity = entry.getKey();
         try {
            java.util.concurrent.Future<Pair<Entity, EntitySubject>> entitySubjectFuture = entry.getValue();
            Pair<Entity, EntitySubject> subjectPair = entitySubjectFuture.get();
            _logger.trace("Populating entity subject: {}", subjectPair);
            // Only the subject is kept; the entity half of the pair is dropped.
            result.add(subjectPair.getRight());
         } catch (Exception e) {
            Exception e1 = e;
            if (e1 instanceof ExecutionException) {
               e1 = new Exception(e1.getCause());
            }

            _logger.error("Exception occurred getting entity details for entity {}:", entity,
                  e1);

            result.add(ComplianceUtil.getErrorEntitySubject(entity.asServerObjectRef(), e1));

         }
      }
      return result;
   }

   /**
    * Algorithm aggregateByOwnerID() - Aggregate by OWNER_ID
    *
    * Within a Sub-Profile, method aggregateByOwnerID() will perform the following steps:
    *  1. Create a HashMap of key=capability namespace, and value=set of CapabilityInstances.
    *  2. Create a HashMap of key=OwnerID, and value=set of namespaces IDs.
    *  3. For every capability namespace of the Sub-Profile, retrieve namespace information from the policy data cache.
    *  4. For every OwnerID in namespace information, add OwnerID with corresponding SchemaNamespaceInfo to HashMap,
    *     merging it into the existing entry if the OwnerID is already present.
    *  5. For every OwnerID in HashMap, get the corresponding set of namespaces.
    *  6. Create a HashMap of key=size of the namespace set followed by the namespaces, joined with CONCAT_KEY,
    *     and value=set of OwnerIds.
    *  7. For HashMap in step 6, for key (string) sorted in descending order:
    *  8.    Collect the CapabilityInstances of every namespace of the key that has not been consumed yet.
    *  9.    Map the set of OwnerIds of the key to the collected CapabilityInstances.
    * 10.    Mark the namespaces of the key as consumed, so later keys won't consider them.
    * 11. For every set of OwnerIds, merge their SchemaNamespaceInfos into one and map it to the
    *     collected CapabilityInstances.
    */

   /**
    * Aggregate the capability instances in a subprofile by namespace id
    * @param subprofile the subprofile being processed
    * @return a HashMap of key = capability namespace, and value = set of CapabilityInstances.
    * @throws Exception
    */
   private Map<String, Set<CapabilityInstance>> aggregateByNamespace(SubProfile subprofile)
            throws Exception {
      Map<String, Set<CapabilityInstance>>  result = new HashMap<>();

      Set<CapabilityInstance> capabilities = flattenSubProfile(subprofile);
      for (CapabilityInstance item : capabilities) {
         String schemaNamespace = item.getNamespace().getValue();
         Set<CapabilityInstance> instances = result.get(schemaNamespace);
         if (instances == null) {
            instances = new HashSet<>();
            result.put(schemaNamespace, instances);
         }
         instances.add(item);
      }
      return result;
   }

   private Map<String, Set<String>> getSchemaNamespacesStringToOwnerIds(
            Map<String, Set<String>> ownerIdToSchemaNamespace) {
      Map<String, Set<String>> result = new HashMap<>();
      for (String OwnerId : ownerIdToSchemaNamespace.keySet()) {
         Set<String> namespaces = ownerIdToSchemaNamespace.get(OwnerId);

         // The key is the namespace count followed by the sorted namespaces, all joined with "##".
         // For example, owner A with {ns1, ns2} gives "2##ns1##ns2". The TreeSet keeps the order
         // stable, so owners with the same namespaces share a key. A namespace that itself
         // contains "##" would split wrongly when the key is parsed back.
         String key = namespaces.size() + CONCAT_KEY
                  + StringUtils
                  .join(namespaces, CONCAT_KEY);

         Set<String> OwnerIds = result.get(key);
         if (OwnerIds == null) {
            // A TreeSet gives an ordered owner-id set. It is later used as a map key and iterated
            // to merge infos in a fixed order.
            OwnerIds = new TreeSet<>();
            result.put(key, OwnerIds);
         }

         OwnerIds.add(OwnerId);
      }
      return result;
   }


   /**
    * Group the capability instances in a sub-profile based on the Ids of the Data Services that provide them
    * @param subprofile the sub-profile being processed
    * @return a HashMap key = SchemaNamespaceInfo
    *                 value = Set of CapabilityInstances
    * @throws Exception
    */
   public Map<SchemaNamespaceInfo, Set<CapabilityInstance>> aggregateByOwnerID(
            SubProfile subprofile)
            throws Exception {
      Map<String, Set<CapabilityInstance>> schemaNamespaceToCapabilityInstances =
               aggregateByNamespace(subprofile);

      Map<String, Set<String>> ownerIdToSchemaNamespace = new HashMap<>();
      Map<String, Set<String>> schemaNamespaceToOwnerId = new HashMap<>();
      Map<String, SchemaNamespaceInfo> ownerIdToSchemaNamespaceInfo = new HashMap<>();

      for (String schemaNamespace : schemaNamespaceToCapabilityInstances.keySet()) {
         SchemaNamespaceInfo schemaNamespaceInfo = _policyDataCache
                  .fetchNamespaceInfo(schemaNamespace);
         // fetchNamespaceInfo is dereferenced straight away, so every namespace in the sub profile
         // must be known to the policy data cache.
         Set<String> ownerIds = schemaNamespaceInfo.getOwnerIds();

         for (String owner : ownerIds) {
            // The first info seen for an owner is stored as a copy of its own, and later
            // namespaces of the same owner are merged into that copy, so neither the fetched info
            // nor another owner's entry is changed.
            SchemaNamespaceInfo existingSni = ownerIdToSchemaNamespaceInfo.get(owner);
            if (existingSni == null) {
               ownerIdToSchemaNamespaceInfo.put(owner, schemaNamespaceInfo.clone());
            } else {
               mergeSchemaNamespaceInfos(existingSni, schemaNamespaceInfo);
            }
         }

         // Each namespace key comes from a map's keySet, so it is visited once and this set is
         // always created fresh here. Its only later use is as the "not yet consumed" marker.
         Set<String> currentOwnerIds = schemaNamespaceToOwnerId.get(schemaNamespace);
         if (currentOwnerIds == null) {
            currentOwnerIds = new TreeSet<>();
            schemaNamespaceToOwnerId.put(schemaNamespace, currentOwnerIds);
         }

         // combining both the fetched ownerids and existing currentOwnerId to a set of all unique ownerIds
         currentOwnerIds.addAll(ownerIds);

         // looping over all the ownerIds sets to create a hashmap of owner -> schemaNamespaces
         // so that we can easily check if a particular of ns is already present.
         for (String id : ownerIds) {
            Set<String> currentNamespaces = ownerIdToSchemaNamespace.get(id);
            if (currentNamespaces == null) {
               currentNamespaces = new TreeSet<>();
               ownerIdToSchemaNamespace.put(id, currentNamespaces);
            }
            currentNamespaces.add(schemaNamespace);
         }
      }

      _logger.trace("schemaNamespaceToOwnerId: {}", schemaNamespaceToOwnerId);

      Map<String, Set<String>> schemaNamespacesStringToOwnerIds = getSchemaNamespacesStringToOwnerIds(
               ownerIdToSchemaNamespace);


      // Process the keys in reverse lexicographic order; each namespace is consumed by the
      // first key that contains it.
      String[] sortedKeys = schemaNamespacesStringToOwnerIds.keySet().toArray(new String[0]);
      // Sorting descending puts keys with a larger leading count first, so owners that cover more
      // namespaces claim them before owners covering fewer. This holds only while counts have the
      // same number of digits: "10##..." sorts below "9##..." because the order compares strings,
      // not numbers.
      Arrays.sort(sortedKeys, Collections.reverseOrder());

      //<ownerIds,set<capabilityInstances>>
      Map<Set<String>, Set<CapabilityInstance>> aggreagtedOwnerIdMap = new HashMap<>();
      for (String key : sortedKeys) {
         Set<String> OwnerIds = schemaNamespacesStringToOwnerIds.get(key);
         // StringUtils.split treats "##" as a set of separator characters, so a namespace
         // containing '#' would split into pieces. The first token is the count, which matches no
         // namespace and is skipped by the null check below.
         String[] keynamespaces = StringUtils.split(key, CONCAT_KEY);
         boolean isDelete = false;

         // To get all the capability instances of the ns
         Set<CapabilityInstance> instances = new HashSet<>();

         // A namespace still present in schemaNamespaceToOwnerId has not been claimed yet.
         // Removing it here lets each namespace's instances go to exactly one owner set, the first
         // key in sorted order that lists it.
         for (String namespace : keynamespaces) {
            if (schemaNamespaceToOwnerId.get(namespace) != null) {
               schemaNamespaceToOwnerId.remove(namespace);
               instances.addAll(schemaNamespaceToCapabilityInstances.get(namespace));
               isDelete = true;
            }
         }

         // A key whose namespaces were all claimed by earlier keys adds no entry, so its owners
         // get no SchemaNamespaceInfo in the result.
         if (isDelete) {
            // The map is keyed by the TreeSet of owner ids. Two keys with equal owner sets would
            // overwrite each other, but getSchemaNamespacesStringToOwnerIds puts each owner under
            // a single key, so that cannot happen.
            aggreagtedOwnerIdMap.put(OwnerIds, instances);
         }
      }

      // find namespace info for the set of ownerids
      Map<SchemaNamespaceInfo, Set<CapabilityInstance>> finalResult = new HashMap<>();
      for (Map.Entry<Set<String>, Set<CapabilityInstance>> entry : aggreagtedOwnerIdMap
               .entrySet()) {
         SchemaNamespaceInfo namespaceInfo = getSchemaNamespaceInfoFromOwners(entry.getKey(),
                  ownerIdToSchemaNamespaceInfo);
         finalResult.put(namespaceInfo, entry.getValue());
      }
      _logger.trace("SchemaNamespaceInfo to CapabilityInstance Map: {}", finalResult);

      return finalResult;
   }

   /**
    * Provider infos are accumulated. The namespace type is merged by the rules in
    * mergeNamespaceTypes, and the line of service is overwritten, so the last source merged wins.
    */
   private void mergeSchemaNamespaceInfos(SchemaNamespaceInfo targetSchema, SchemaNamespaceInfo sourceSchema) {
      for (ProviderInfo newProviderInfo : sourceSchema.getProviderInfos()) {
         targetSchema.addProviderInfo(newProviderInfo);
      }
      targetSchema.setNamespaceType(mergeNamespaceTypes(targetSchema.getNamespaceType(), sourceSchema.getNamespaceType()));
      targetSchema.setLineOfService(sourceSchema.getLineOfService());
   }


   /**
    * Creates a new schema namespace info from a set of owner Ids
    * @param ownerIds the set of ids that we wants to create the schema namespace info from
    * @param ownerIdToSchemaNamespaceInfo the map of owner id to corresponding schema namespace info
    * @return the merged namespace info from supplied ownerIds
    */
   private SchemaNamespaceInfo getSchemaNamespaceInfoFromOwners(Set<String> ownerIds,
         Map<String, SchemaNamespaceInfo> ownerIdToSchemaNamespaceInfo) {
      // The info starts empty, with a null namespace type. Each owner's info is merged in, so the
      // assertion below fails if no owner contributed a type.
      SchemaNamespaceInfo info = new SchemaNamespaceInfo();
      for (String ownerID : ownerIds) {
         info.addOwnerId(ownerID);
         SchemaNamespaceInfo sniFromOwner = ownerIdToSchemaNamespaceInfo
               .get(ownerID);
         // Every owner id here came from ownerIdToSchemaNamespaceInfo's owners, so the lookup is
         // expected to be non-null.
         mergeSchemaNamespaceInfos(info, sniFromOwner);
      }
      VmodlAssertions.assertNotNull(info.getNamespaceType(), "namespaceType");

      Preconditions.checkArgument(info.getOwnerIds().size() != 0);
      return info;
   }

   public Map<PlacementHub, PlacementHubSubject> getHubSubjectsFromHubs(List<PlacementHub> hubs) {
      Map<PlacementHub, java.util.concurrent.Future<PlacementHubSubject>> hubSubjectMap = new HashMap<>();
      SchemaNamespaceInfo nsInfo =
            _policyDataCache.fetchNamespaceInfoOrNull(Namespace.VSAN_NAMESPACE);
      final SchemaNamespaceInfo.ProviderInfo vsanProvInfo =
            (nsInfo != null) ? nsInfo.getProviderInfos().iterator().next() : null;

      for (final PlacementHub hub : hubs) {
         Callable<PlacementHubSubject> worker = () -> {
            ManagedObjectReference datastoreMoref =
                  new ManagedObjectReference(hub.getHubType(), hub.getHubId(), null);
            Pair<String, List<String>> dsTypeAndStorageIds =
                  _vcQuery.getDsTypeAndStorageIds(datastoreMoref);
            List<String> storageIds = dsTypeAndStorageIds.getRight();
            // Every hub must report at least one storage id. Otherwise the worker fails and the
            // hub gets an error subject.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(storageIds),
                  "Storage Id array is null or empty for %s", datastoreMoref);
            PlacementHubSubject subject = new PlacementHubSubject(hub);
            for (String storageId : storageIds) {
               StorageIdInfo storageInfo = _policyDataCache.fetchStorageIdInfo(storageId);
               // Each reported storage id is looked up in the Policy Data Cache; vSANDirect
               // storage not found there falls back to the vSAN provider.
               if (storageInfo != null) {
                  // Each storage id overwrites the previous one, so the last id that resolves (or
                  // falls back) determines the storage info.
                  subject.setStorageInfo(storageInfo);
               } else {
                  String dsType = dsTypeAndStorageIds.getLeft();
                  if (dsType.equalsIgnoreCase(DatastoreType.VSAND.name())
                        && vsanProvInfo != null) {
                     subject.setStorageInfo(new StorageIdInfo(storageId, "vSANDirect",
                           vsanProvInfo.getProviderId(), vsanProvInfo.getVasaVersion()));
                  }
               }
            }
            return subject;
         };
         hubSubjectMap.put(hub, _executor.submit(worker));
      }

      Map<PlacementHub, PlacementHubSubject> result = PBMUtils.newPlacementHubMap();
      for (Entry<PlacementHub, java.util.concurrent.Future<PlacementHubSubject>> future : hubSubjectMap.entrySet()) {
         PlacementHub hub = future.getKey();
         try {
            java.util.concurrent.Future<PlacementHubSubject> value = future.getValue();
            result.put(hub, value.get());
         } catch (Exception e) {
            Exception e1 = e;
            if (e1 instanceof ExecutionException) {
               e1 = new Exception(e1.getCause());
            }
            _logger.error("Exception occurred getting entity details", e1);
            PlacementHubSubject hubSubject = new PlacementHubSubject(hub);
            CompatibilityCheckFault fault =
                  (CompatibilityCheckFault) ExceptionUtil.convertToFaultType(e1,
                        CompatibilityCheckFault.class);
            fault.setHub(hub);
            hubSubject.setError(fault);
            result.put(hub, hubSubject);
         }
      }
      _logger.trace("[getHubSubjectsFromHubs] Result = {}", result);
      return result;
   }

   private NamespaceTypeEnum mergeNamespaceTypes(NamespaceTypeEnum targetType, NamespaceTypeEnum sourceType) {
      // Null counts as "unset", and equal types pass through. When the types differ, PERSISTENCE
      // wins. Any other pair of different non-null types is rejected.
      if (targetType == null || targetType.equals(sourceType)) {
         return sourceType;
      } else if (sourceType == null) {
         return targetType;
      } else if (targetType.equals(NamespaceTypeEnum.PERSISTENCE)
            || sourceType.equals(NamespaceTypeEnum.PERSISTENCE)) {
         return NamespaceTypeEnum.PERSISTENCE;
      }
      throw new IllegalArgumentException("Invalid namespace types: " + targetType + "," + sourceType);
   }

   public boolean isInternalVaioNamespace(String namespace) {
      SchemaNamespaceInfo schemaNamespaceInfo = _policyDataCache.fetchNamespaceInfo(namespace);
      return NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
            .equals(schemaNamespaceInfo.getNamespaceType());
   }

   public boolean isExternalVaioNamespace(String namespace) {
      SchemaNamespaceInfo schemaNamespaceInfo = _policyDataCache.fetchNamespaceInfo(namespace);
      return NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE
            .equals(schemaNamespaceInfo.getNamespaceType());
   }

   /**
    * Returns Vib id associated with corresponding IO Capability on host
    * @param ioFilterCapabilityId the capability id of the VIB
    * @return VIB identifier
    */
   public String getVibId(String ioFilterCapabilityId) {
      VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfoVo = _persistenceManager
            .getIoFilterCapabilityInfo(ioFilterCapabilityId);
      // A missing persisted entry yields null, which getVibIds rejects with
      // IllegalArgumentException.
      return (ioFilterCapInfoVo != null) ? ioFilterCapInfoVo.getValue().getVibId() : null;
   }

   /**
    * Retrieves the vib Ids of VAIO capability instances
    * @param capabilityInstances instances of VAIO capabilities
    * @return map of capability instance to vib id
    */
   public Map<CapabilityInstance, String> getVibIds(Set<CapabilityInstance> capabilityInstances) {
      Map<CapabilityInstance, String> result = new HashMap<>(capabilityInstances.size());
      for(CapabilityInstance capabilityInstance : capabilityInstances) {
         String vibId = getVibId(capabilityInstance.getId());
         Preconditions.checkArgument(vibId != null,
               "Vib Id is null for capability Instance %s",
               capabilityInstance.getId());
         result.put(capabilityInstance, vibId);
      }
      return result;
   }

   public List<IoFilterCapabilityInfo> getIoFilterCapabilityInfos() {
      List<IoFilterCapabilityInfo> ioFilterCapInfoList = new ArrayList<>();
      for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfoVo
            : _persistenceManager.getIoFilterCapabilityInfoList()) {
         ioFilterCapInfoList.add(ioFilterCapInfoVo.getValue());
      }
      return ioFilterCapInfoList;
   }

   public ProfileManager getProfileManager() {
      // Unlike the other getters, this check runs even when JVM assertions are disabled.
      Preconditions.checkState(profileManager != null);
      return profileManager;
   }

   public VcQuery getVcQuery() {
      assert this._vcQuery != null;
      return this._vcQuery;
   }

   public PersistenceManager getPersistenceManager() {
      assert this._persistenceManager != null;
      return this._persistenceManager;
   }

   public StorageService getStorageService() {
      assert this._storageService != null;
      return this._storageService;
   }

   public PolicyDataCache getPolicyDataCache() {
      assert this._policyDataCache != null;
      return this._policyDataCache;
   }

   public FcdManager getFcdManager() {
      assert this.fcdManager != null;
      return this.fcdManager;
   }
}
