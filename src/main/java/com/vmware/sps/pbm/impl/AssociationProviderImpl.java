/*
 * Answers SPBM association queries between capability profiles and datastores, using the stored
 * storage-id-to-profile mappings plus vCenter inventory lookups. Profile-to-entity queries scan
 * every stored mapping for the profile, collect the matching storage ids and resolve them to
 * datastore references. Entity-to-profile queries go the other way, resolving a datastore to its
 * storage ids and merging the profiles mapped to each. Legacy and non-legacy paths both end in the
 * same helpers. The persistence manager and VcQuery set through the setters are used by every
 * query, and the profile factory by queryAssociatedEntity.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/*
 * This class is responsible for querying Associated entity and Associated 
 * profile for given profile and entity respectively. 
 */
public class AssociationProviderImpl implements AssociationProvider {

   private static Logger _logger = SPSLoggerFactory
         .getLogger(AssociationProviderImpl.class);
   
   private PersistenceManager _persistenceManager;
   private VcQuery _vcQuery; 
   private PBMProfileFactory _profileFactory;
   
   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }
   
   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }
   
   public void setProfileFactory(PBMProfileFactory profileFactory) {
      _profileFactory = profileFactory;
   }
   
/*
 * Returns the AssociationProvider managed object reference (SPBM AssociationProvider).  
 */
   @Override
   public ManagedObjectReference _getRef() {
      return VcInventoryUtil.getMo(
            "AssociationProvider",
            "SPBM AssociationProvider");
   }

   /*
    * Queries an array of entities that are associated with the capability profile
    * specified by the given profile identifier. entityType represents the type of 
    * the entity you want to retrieve. If entityType is null, the query will retrieve 
    * all the entity types. If entityType is not supported, an empty array is returned.
    */
   @Override
   public void queryAssociatedEntity(ProfileId profileId,
         String entityType,
         Future<ServerObjectRef[]> result) {
      // Only the datastore type is served; the null check lets a null type through so it reaches
      // the datastore lookup as well.
      if (entityType != null && !entityType.equals(ServerObjectRef.ObjectType.datastore.toString())) {
         _logger.debug("Unsupported entity type: {}", entityType);
         result.set(); // Representing empty array
         return;
      } 
      
      // Legacy and non-legacy profiles both resolve through getAssociatedDatastores; the factory
      // only picks which wrapper logs the call.
      if (_profileFactory.isLegacyProfile(profileId)) {
         ServerObjectRef[] entities = queryAssociatedLegacyEntities(profileId);
         if (entities != null) {
            result.set(entities);
         } else {
            result.set(); // Representing empty array
         }
         return;
      }
      
      ServerObjectRef[] entities = queryAssociatedNonLegacyEntities(profileId);
      if (entities != null) {
         result.set(entities);
      } else {
         result.set(); // Representing empty array
      }
   }

   private ServerObjectRef[] queryAssociatedNonLegacyEntities(ProfileId profileId) {
      String profileIdStr = profileId.getUniqueId();
      
      _logger.debug("QueryAssociatedNonLegacyEntities for profile : {}", profileIdStr);
      
      return getAssociatedDatastores(profileIdStr);
   }
 
   /**
    * Scans every stored mapping rather than looking up by profile, so cost grows with the number
    * of storage ids. A storage id is collected when any of its capability profile infos names the
    * profile, and the set drops duplicates when several mapping entries share a storage id.
    */
   private ServerObjectRef[] getAssociatedDatastores(String profileIdStr) {
      List<ServerObjectRef> sorList = new ArrayList<>();
      Set<String> storageIds = new HashSet<>();
      try {
         List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMapList = _persistenceManager
               .getAllStorageIdToCapabilityProfileIdsMap();

         for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMap : stIdToCapProfileIdsMapList) {
            CapabilityProfileInfo[] capProfileInfos = stIdToCapProfileIdsMap
                  .getValue().getCapabilityProfileInfos();
            if (capProfileInfos == null || capProfileInfos.length == 0){
               continue;
            }
            for (CapabilityProfileInfo capProfileInfo : capProfileInfos) {
               if (profileIdStr.equals(capProfileInfo
                     .getCapabilityProfileId())) {
                  _logger.debug("Found storageId {} associated with profile {}", stIdToCapProfileIdsMap
                        .getValue().getStorageId(), profileIdStr);
                  storageIds.add(stIdToCapProfileIdsMap.getValue().getStorageId());
                  // One match is enough to collect this storage id, so the remaining infos are not
                  // checked.
                  break;
               }
            }
         }

         // Resolves all collected ids in one VcQuery call; each returned moref becomes a datastore
         // ServerObjectRef carrying its value and server GUID.
         List<ManagedObjectReference> datastoreMorefs = _vcQuery
               .getDatastores(storageIds);
         for (ManagedObjectReference mor : datastoreMorefs) {
            _logger.debug("Found datastore {} associated with profile {}", mor.getValue(), profileIdStr);
            ServerObjectRef sor = new ServerObjectRef(ServerObjectRef.ObjectType.datastore.toString(), mor.getValue(), mor.getServerGuid());
            sorList.add(sor);
         }
      } catch (Exception e) {
         // Failures are logged and swallowed, so the caller receives whatever datastores were
         // collected before the error, possibly none; this method never returns null.
         _logger.error("Failed to get associated entities for profile: "
               + profileIdStr, e);
      }

      return sorList.toArray(new ServerObjectRef[0]);
   }

   private ServerObjectRef[] queryAssociatedLegacyEntities(ProfileId profileId) {
      String profileIdStr = profileId.getUniqueId();
      
      _logger.debug("QueryAssociatedLegacyEntities for profile : {}", profileIdStr);
      
      return getAssociatedDatastores(profileIdStr);
   }
   
   
   /*
    * Queries for the profile associated with the given entity
    */
   @Override
   public void queryAssociatedProfile(ServerObjectRef entity,
         Future<ProfileId[]> result) {
      // Any exception, including NotFound for an unknown datastore, is set on the future as a
      // PBMFault-based fault instead of being thrown; for a non-datastore entity the future is
      // given null rather than an empty array.
      try {
         ProfileId[] pids = queryAssociatedProfileInt(entity);
         result.set(pids);
      } catch (Exception ex) {
         _logger.error("Failed to query associated profile for entity : " + entity.getKey(), ex);
         ExceptionUtil.setFutureException(ex, result, PBMFault.class);
      }
   }

   private ProfileId[] queryAssociatedProfileInt(final ServerObjectRef entity) throws NotFound {
      // Returns null, not an empty array, for non-datastore entities so that
      // queryAssociatedProfiles can leave them out.
      if (!entity.getObjectType().equals(ServerObjectRef.ObjectType.datastore.toString())) {
         _logger.trace("Unsupported entity: {}  type: {}", entity.getKey(), entity.getObjectType());
         return null;
      }      
      return queryAssociatedProfile(entity);
   }
  
   private ProfileId[] queryAssociatedProfile(ServerObjectRef entity) throws NotFound {
      // The datastore type picks the path: vSAN and VVOL, compared case-insensitively, go to the
      // non-legacy lookup and every other known type to the legacy one; no type at all means the
      // key is unknown and NotFound is thrown.
      String datastoreType = _vcQuery.getDatastoreType(entity.getKey());
      if (datastoreType == null) {
         _logger.debug("The given key " + entity.getKey() + " cannot be found in database.");
         NotFound fault = new NotFound();
         fault.setMessage(
               "The given key " + entity.getKey() + " cannot be found in database.");
         throw fault;
      } else if (!(datastoreType.equalsIgnoreCase(DatastoreType.VSAN.toString())
            || datastoreType.equalsIgnoreCase(DatastoreType.VVOL.toString()))) {
         return queryAssociatedLegacyProfile(entity);
      }
      return queryAssociatedNonLegacyProfile(entity);
   }
 
   private ProfileId[] queryAssociatedNonLegacyProfile(ServerObjectRef entity) {
      return getAssociatedProfile(entity);
   }
   
   private ProfileId[] getAssociatedProfile(ServerObjectRef entity) {
      Set<String> profileSet = new HashSet<String>();
      
      _logger.debug("Querying associated Profile for: {}", entity.getKey());
      
      /* 
       * Get all the storage Ids of the datastore. There can be multiple storage 
       * Ids mapped to a datastore, find the profiles associated with these storage 
       * ids and return the unique profile Ids.
       */

      ManagedObjectReference datastoreMoref = new ManagedObjectReference(
            CommonVpxType.DATASTORE_TYPE, entity.getKey(),
            entity.getServerUuid());
      // A datastore can map to several storage ids; profiles from all of them are merged into one
      // set, so a profile attached to two storage ids of the same datastore appears once.
      List<String> storageIds = _vcQuery.getStorageIds(datastoreMoref);

      for (String storageId : storageIds) {
         List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdCapProfileIdsMapVoList = _persistenceManager
               .getStorageIdToCapabilityProfileIdsMap(storageId);
         for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdCapProfileIdsMapVo : stIdCapProfileIdsMapVoList) {
            CapabilityProfileInfo[] capProfileInfos = stIdCapProfileIdsMapVo
                  .getValue().getCapabilityProfileInfos();
            if (capProfileInfos == null || capProfileInfos.length == 0) {
               continue;
            }
            for (CapabilityProfileInfo capProfileInfo : capProfileInfos) {
               _logger.debug("Found profile {} associated with entity {}",
                     capProfileInfo.getCapabilityProfileId(), entity.getKey());
               profileSet.add(capProfileInfo.getCapabilityProfileId());
            } 
         }
      }
      
      // Array order follows HashSet iteration and is not stable between calls; a datastore with no
      // mapped profiles yields an empty array.
      ProfileId[] profileIds = new ProfileId[profileSet.size()];
      int i = 0;
      for (String profile : profileSet) {
         profileIds[i++] = new ProfileId(profile);
      }
      return profileIds;
   }
   
   private ProfileId[] queryAssociatedLegacyProfile(ServerObjectRef entity) {
      return getAssociatedProfile(entity);
   }

   /*
    * Queries for the profiles associated with each given entity. Entities of
    * unsupported types are left out of the result.
    */
   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
         Future<QueryProfileResult[]> result) {
      ArrayList<QueryProfileResult> queryResults = new ArrayList<QueryProfileResult>();
      QueryProfileResultInternal queryResult = null;
      // Each entity is handled on its own so one failure does not abort the batch; unsupported
      // types (null pids) are left out, and a failure becomes a result entry carrying the fault
      // instead of profiles.
      for (ServerObjectRef entity : entities) {
         try {
            ProfileId[] pids = queryAssociatedProfileInt(entity);
            if (pids != null) {
               queryResult = new QueryProfileResultInternal(entity, pids, null, false, false, null);
               queryResults.add(queryResult);
            }
         } catch(RuntimeFault ex) {
            //Runtime fault
            _logger.error("Failed to query associated profiles for entity : " + entity.getKey(), ex);
            // A RuntimeFault keeps its own class when converted, while any other exception in the
            // next catch is wrapped as a PBMFault.
            Exception fault = ExceptionUtil.convertException(ex, ex.getClass());         
            queryResult = new QueryProfileResultInternal(entity, null, fault, false, false, null);
            queryResults.add(queryResult);
         } catch (Exception ex) {
            _logger.error("Failed to query associated profiles for entity : " + entity.getKey(), ex);
            Exception fault = ExceptionUtil.convertException(ex, PBMFault.class);         
            queryResult = new QueryProfileResultInternal(entity, null, fault, false, false, null);
            queryResults.add(queryResult);
         }  
      }
      // Example: for a datastore with profiles p1 and p2, an unknown datastore and a VM, the array
      // holds two entries, one with p1 and p2 and one with a fault; the VM is omitted.
      result.set(queryResults.toArray(new QueryProfileResult[0]));
   }
} // AssociationProviderImpl
