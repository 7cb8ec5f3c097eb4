/*
 * Serves the profile manager calls from the persistence manager: each call that takes a future
 * checks its arguments, reads or deletes store entries, and then either sets the future's value or
 * sends the exception through setFault. queryProfile and retrieveContent read stored profiles.
 * queryAssociatedProfiles maps stored association data back onto the caller's entities by entity
 * key. reconfigEntityAssociations and onVmDelete delete association and compliance data by entity
 * key. The capability metadata manager and the default profile service come in through setters
 * after construction, and they must be set before fetchCapabilityMetadata or
 * assignDefaultRequirementProfile runs.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileToIOFilterInfoCache;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.qs.notify.VcObjectChangeListener;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.FcdDeleteOp;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;

/**
 * The profile manager managed object: queries profiles and their content, and the profiles
 * associated with entities, over the PBM persistence manager. Every fault goes to the future.
 * It is also the association service of the service instance.
 */
public class ProfileManagerImpl implements ProfileManager, VcObjectChangeListener,
      AssociationService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ProfileManagerImpl.class);
   /**
    * Subsystem name passed to QsUtils.buildQueryServiceId to form the one feed id that
    * queryAtomFeedQsProviderIds returns.
    */
   private static final String QS_SUBSYSTEM = "association";

   private final PersistenceManager _persistenceManager;
   /**
    * Created here and owned by this manager; getProfileToIOFilterInfoCache hands out this same
    * instance, so every caller shares one cache.
    */
   private final ProfileToIOFilterInfoCache _profileToIOFilterInfoCache =
      new ProfileToIOFilterInfoCache();
   /**
    * Set once in the constructor, with the WSDL name of ProfileManager as its type and
    * "ProfileManager" as its value, and returned by _getRef.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   /**
    * Read only by fetchCapabilityMetadata.
    */
   private CapabilityMetadataManagerService _capabilityMetadataManager;
   /**
    * Read only by assignDefaultRequirementProfile.
    */
   private DefaultProfileService _defaultProfileService;

   public ProfileManagerImpl(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ProfileManager.class)
            .getWsdlName());
      _moRef.setValue("ProfileManager");
   }

   public void setCapabilityMetadataManager(
         CapabilityMetadataManagerService capabilityMetadataManager) {
      _capabilityMetadataManager = capabilityMetadataManager;
   }

   public void setDefaultProfileService(DefaultProfileService defaultProfileService) {
      _defaultProfileService = defaultProfileService;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * One feed publishes the associations of this server.
    */
   @Override
   public String[] queryAtomFeedQsProviderIds() {
      // The second argument is null and the array always holds exactly one id.
      return new String[] { QsUtils.buildQueryServiceId(QS_SUBSYSTEM, null) };
   }

   /**
    * The cache of the IO filters each profile asks for.
    */
   public ProfileToIOFilterInfoCache getProfileToIOFilterInfoCache() {
      return _profileToIOFilterInfoCache;
   }

   /**
    * An unknown resource type or category is an InvalidArgument.
    */
   @Override
   public void queryProfile(ResourceType resourceType, String profileCategory,
         Future<ProfileId[]> result) {
      try {
         // Checked before any store access. EnumUtils.isValidEnum matches constant names exactly,
         // so "STORAGE" passes, while "storage" and a null string are rejected.
         if (resourceType == null
               || !EnumUtils.isValidEnum(ResourceTypeEnum.class, resourceType.getResourceType())) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "Invalid resource type: " + resourceType, "resourceType");
         }
         // A null category means any category; a category that is not null must name a
         // ProfileCategoryEnum constant exactly.
         if (profileCategory != null && !EnumUtils.isValidEnum(
               CapabilityBasedProfile.ProfileCategoryEnum.class, profileCategory)) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "Invalid profile category: " + profileCategory, "profileCategory");
         }
         List<VersionedObject<CapabilityBasedProfile>> profiles;
         // Without a category, every stored capability based profile is read and kept here when
         // its resource type equals the requested one.
         if (profileCategory == null) {
            profiles = new ArrayList<>();
            for (VersionedObject<CapabilityBasedProfile> profile :
                  _persistenceManager.getAllCapabilityBasedProfiles()) {
               if (resourceType.equals(profile.getValue().getResourceType())) {
                  profiles.add(profile);
               }
            }
         } else {
            profiles = _persistenceManager.getProfileByResourceTypeProfileCategory(resourceType,
                  profileCategory);
         }
         // The ids keep the order in which the profiles came back. When no profile matches, the
         // result is an empty array, not a fault.
         ProfileId[] ids = new ProfileId[profiles.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = profiles.get(i).getValue().getProfileId();
         }
         result.set(ids);
      } catch (Exception e) {
         setFault(result, e, "queryProfile");
      }
   }

   /**
    * The profiles in the order of the ids; an id that names no profile is an InvalidArgument.
    */
   @Override
   public void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result) {
      try {
         // A null array or any null element is rejected up front, so the loops below can call
         // getUniqueId without checks. An empty array passes and yields an empty result.
         if (profileIds == null || Arrays.asList(profileIds).contains(null)) {
            throw ExceptionUtil.createInvalidArgumentException("Null profile id given",
                  "profileIds");
         }
         // Keying the stored profiles by unique id lets the result follow the caller's order,
         // whatever order the store returns. An id repeated in the request gets the same profile
         // in each of its positions.
         Map<String, Profile> profiles = new HashMap<>();
         for (VersionedObject<CapabilityBasedProfile> profile :
               _persistenceManager.getCapabilityBasedProfiles(Arrays.asList(profileIds))) {
            profiles.put(profile.getValue().getProfileId().getUniqueId(), profile.getValue());
         }
         Profile[] content = new Profile[profileIds.length];
         List<String> unknownIds = new ArrayList<>();
         // For example, ids [A, X, B] with X not stored give unknownIds [X]. The whole call then
         // fails instead of returning a partial array.
         for (int i = 0; i < profileIds.length; i++) {
            content[i] = profiles.get(profileIds[i].getUniqueId());
            if (content[i] == null) {
               unknownIds.add(profileIds[i].getUniqueId());
            }
         }
         if (!unknownIds.isEmpty()) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "Profiles not found: " + unknownIds, "profileIds");
         }
         result.set(content);
      } catch (Exception e) {
         setFault(result, e, "retrieveContent");
      }
   }

   /**
    * The categories of the registered schemas of the resource type (all types when unset), from
    * the capability metadata manager.
    */
   @Override
   public void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
         Future<CapabilityObjectMetadataPerCategory[]> result) {
      try {
         // The false and null arguments are passed on as shown. The returned list becomes an
         // array, which is empty when no metadata matches.
         result.set(_capabilityMetadataManager.fetchCapabilityMetadataPerCategory(resourceType,
               vendorUuid, false, null).toArray(new CapabilityObjectMetadataPerCategory[0]));
      } catch (Exception e) {
         setFault(result, e, "fetchCapabilityMetadata");
      }
   }

   /**
    * Hands the stored profile of the id and the datastores to the default profile service; an id
    * that names no profile is an InvalidArgument.
    */
   @Override
   public void assignDefaultRequirementProfile(ProfileId profile, PlacementHub[] datastores,
         Future<Void> result) {
      try {
         // A null id is handled like an unknown one, so both give the same InvalidArgument and no
         // store lookup is made with null.
         VersionedObject<CapabilityBasedProfile> stored =
               profile == null ? null : _persistenceManager.getCapabilityBasedProfile(profile);
         if (stored == null) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "Profile not found: " + profile, "profile");
         }
         // The stored profile, not just its id, is handed on. Any exception the default profile
         // service throws goes to setFault like every other failure.
         _defaultProfileService.assignDefaultRequirementProfile(stored.getValue(), datastores);
         // Reached only when the assignment returned without throwing; set() with no value
         // completes the Void future.
         result.set();
      } catch (Exception e) {
         setFault(result, e, "assignDefaultRequirementProfile");
      }
   }

   /**
    * One result per entity, with the profile stored for it (none when it has no association).
    */
   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
         Future<QueryProfileResult[]> result) {
      try {
         // Null entities are rejected before the lookup; an empty array returns an empty result.
         if (entities == null || Arrays.asList(entities).contains(null)) {
            throw ExceptionUtil.createInvalidArgumentException("Null entity given", "entities");
         }
         // Association data is matched back to the entities by key. If two records share a key,
         // the later one replaces the earlier.
         Map<String, EntityAssociationData> associations = new HashMap<>();
         for (EntityAssociationData data :
               _persistenceManager.getEntityAssociationData(Arrays.asList(entities))) {
            associations.put(data.getEntity().getKey(), data);
         }
         QueryProfileResult[] results = new QueryProfileResult[entities.length];
         for (int i = 0; i < entities.length; i++) {
            EntityAssociationData data = associations.get(entities[i].getKey());
            // An entity with no association gets an empty profile id array. An associated entity
            // gets the internal result type, which carries the single stored profile id and the
            // stored isDefaulPolicy, isAutoRg and profile parameter values.
            results[i] = data == null
                  ? new QueryProfileResult(entities[i], new ProfileId[0], null)
                  : new QueryProfileResultInternal(entities[i],
                        new ProfileId[] {data.getProfileId()}, null, data.isDefaulPolicy(),
                        data.isAutoRg(), data.getProfileParams());
         }
         result.set(results);
      } catch (Exception e) {
         setFault(result, e, "queryAssociatedProfiles");
      }
   }

   /**
    * For each deleted first class disk, removes its association, its compliance results and its
    * FCD record.
    */
   @Override
   public void reconfigEntityAssociations(FcdDeleteOp[] ops, Future<Void> result) {
      try {
         // A null array is rejected. An empty array passes, and the three deletes below then run
         // with an empty key list.
         if (ops == null) {
            throw ExceptionUtil.createInvalidArgumentException("No operations given", "ops");
         }
         List<String> keys = new ArrayList<>(ops.length);
         for (FcdDeleteOp op : ops) {
            // Every operation is checked before any delete, so one bad element fails the call and
            // nothing is removed.
            if (op == null || op.getEntity() == null || op.getEntity().getKey() == null) {
               throw ExceptionUtil.createInvalidArgumentException(
                     "Operation without entity: " + op, "ops");
            }
            keys.add(op.getEntity().getKey());
         }
         // The association, compliance and FCD records are removed in this order, all with the
         // same entity keys.
         _persistenceManager.deleteEntityAssociationData(keys);
         _persistenceManager.deleteComplianceResults(keys);
         _persistenceManager.deleteFcdInfo(keys);
         _logger.debug("Removed the profile data of deleted FCDs {}", keys);
         result.set();
      } catch (Exception e) {
         setFault(result, e, "reconfigEntityAssociations");
      }
   }

   /**
    * For each deleted VM, removes the associations and compliance results of the VM and of its
    * disks (the stored keys "<vmMoId>:<diskKey>").
    */
   @Override
   public void onVmDelete(List<ManagedObjectReference> vms) {
      // This method takes no future, so store exceptions reach the caller of this listener method
      // directly. Each VM's own key is its managed object value.
      List<String> keys = new ArrayList<>();
      for (ManagedObjectReference vm : vms) {
         keys.add(vm.getValue());
         // The disks are looked up by building a virtualMachine ServerObjectRef from the VM's
         // value and server guid. A disk with no stored association is not returned, so its key is
         // not collected here.
         for (VersionedObject<EntityAssociationData> disk : _persistenceManager
               .getAssociationDataForDisks(new ServerObjectRef(
                     ServerObjectRef.ObjectType.virtualMachine.name(), vm.getValue(),
                     vm.getServerGuid()))) {
            keys.add(disk.getValue().getEntity().getKey());
         }
      }
      // Compliance results are deleted with the same keys. A disk therefore loses its compliance
      // results here only when it also had an association record.
      _persistenceManager.deleteEntityAssociationData(keys);
      _persistenceManager.deleteComplianceResults(keys);
      _logger.debug("Removed the profile data of deleted VMs and their disks {}", keys);
   }

   /**
    * Faults go to the future as they are; any other failure, from the store, as a
    * ProfileStorageFault.
    */
   private static void setFault(Future<?> result, Exception e, String method) {
      // The error is logged with the calling method's name before the future is failed.
      _logger.error("[{}] failed", method, e);
      // MethodFault instances are passed on unchanged; any other exception is converted to a
      // ProfileStorageFault.
      result.setException(e instanceof MethodFault ? e
            : ExceptionUtil.convertToFaultType(e, ProfileStorageFault.class));
   }
}
