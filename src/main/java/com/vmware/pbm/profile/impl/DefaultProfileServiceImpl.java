/*
 * Validates, assigns, looks up and cleans up the default storage profile of each datastore. Every
 * public entry point that takes hubs first calls validatePlacementHubs, which checks the hub type
 * and resolves each datastore's type through the VC query cache; assignment and search then also
 * reject non-object-storage types. Assignment either matches a built-in profile type against the
 * datastore types or asks every registered profile provider to validate, and then persists one
 * hub-to-profile mapping per hub. A lookup with no stored mapping picks a system default by
 * datastore type and writes it back, while assigned-hub queries and stale-entry deletion filter
 * stored mappings by whether the datastore is still in the inventory. The three collaborators are
 * injected through setters and must be set before the methods that use them are called.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.collect.ImmutableMap;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.placement.impl.HubFinderRegistryImpl;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.fault.LegacyHubsNotSupported;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DefaultProfileServiceImpl implements DefaultProfileService {

   public static final String PMEM_FEATURE_IS_NOT_SUPPORTED =
      "PMem feature is not supported";

   /**
    * Logger.
    */
   private static Logger _logger =
      SPSLoggerFactory.getLogger(DefaultProfileServiceImpl.class);
   /** Persistence manager reference */
   private PersistenceManager _persistenceManager;

   /**
    * VC cache.
    */
   private VcQuery _vcQuery;

   /**
    * Profile provider registry service reference.
    */
   private ProfileProviderRegistryService _profProviderReg;

   /**
    * Set the persistence manager instance.
    * @param persistenceManager instance.
    */
   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   /**
    * Set the VC cache instance.
    * @param vcQuery instance.
    */
   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   /**
    * Set the profile provider registry service reference.
    * @param profProviderReg reference.
    */
   public void setProfileProviderRegistry(ProfileProviderRegistryService profProviderReg) {
      _profProviderReg = profProviderReg;
   }

   /**
    * Throws InvalidArgument on the first hub whose type is not the datastore hub type, so later
    * hubs go unchecked. An empty array passes, but hubs must not be null because the for-each loop
    * dereferences it.
    */
   private void validateHubsAreDatastores(PlacementHub[] hubs) throws InvalidArgument {
      for(PlacementHub datastore : hubs) {
         if(!HubFinderRegistryImpl.DATASTORE_TYPE.equals(datastore.getHubType())) {
            InvalidArgument fault = new InvalidArgument();
            String errMsg =
               String.format("Invalid hub type: %s given for hub ID: %s. " +
                             "Must pass only datastore.", datastore.getHubType(), datastore.getHubId());
            fault.setMessage(errMsg);
            _logger.error(errMsg);
            throw fault;
         }
      }
   }

   /**
    * Validate if the specified datastores exist in the server and get their type
    *
    * @param hubs
    * @throws NonExistentHubs
    */
   private List<PlacementHubInfo>
   validateExistenceAndGetDatastoreType(PlacementHub[] hubs)
      throws NonExistentHubs {
      List<PlacementHubInfo> hubInfoList = new ArrayList<PlacementHubInfo>();
      // Null or empty input returns an empty list without querying VC.
      if (null == hubs || hubs.length == 0) {
         return hubInfoList;
      }
      List<PlacementHub> nonExistentHubs = new ArrayList<PlacementHub>();
      // All ids are resolved in one batch lookup. A hub that is absent from the result or mapped
      // to an empty string counts as non-existent.
      Map<String, String> dataStoreTypeMap =
         _vcQuery.getDatastoreTypes(getAllHubIdsFromPlacementHubs(hubs));
      for (PlacementHub hub : hubs) {
         String type = dataStoreTypeMap.get(hub.getHubId());
         if (null == type || 0 == type.length()) {
            _logger.error("There is no hub corresponding to ID: {}", hub);
            nonExistentHubs.add(hub);
         } else {
            hubInfoList.add(new PlacementHubInfo(hub, type));
         }
      }
      // Missing hubs are collected before throwing, so the fault names all of them. For example,
      // with hubs A, B and C where only B is unknown, the fault carries [B] and no list is
      // returned.
      if (!nonExistentHubs.isEmpty()) {
         NonExistentHubs fault = new NonExistentHubs();
         fault.setHubs(nonExistentHubs.toArray(new PlacementHub[nonExistentHubs.size()]));
         fault.setMessage("Non existent hubs given.");
         throw fault;
      }
      return hubInfoList;
   }

   /**
    * Keeps the order of hubs; null input yields an empty array.
    */
   private String[] getAllHubIdsFromPlacementHubs(PlacementHub[] hubs) {
      List<String> result = new ArrayList<String>();
      if (null == hubs) {
         return result.toArray(new String[0]);
      }
      for (PlacementHub hub : hubs) {
         result.add(hub.getHubId());
      }
      return result.toArray(new String[hubs.length]);
   }

   /**
    * Validate the type of datastore given. It must be VSAN/VVOL/PMEM datastore.
    *
    * @param hubInfoList
    * @throws PBMFault
    */
   private void
   validateObjectDatastore(List<PlacementHubInfo> hubInfoList) throws PBMFault {
      // Unlike the hub-type check, every hub whose type isObjectStorage rejects is collected, and
      // the single LegacyHubsNotSupported fault lists all of them.
      List<PlacementHub> legacyHubs = new ArrayList<PlacementHub>();
      for (PlacementHubInfo hubInfo : hubInfoList) {
         if (!DatastoreType.isObjectStorage(hubInfo.getHubType())) {
            _logger.error("The hub ID:{} is not among VSAN/VVOL/PMEM types",
                          hubInfo.getHub().getHubId());
            legacyHubs.add(hubInfo.getHub());
         }
      }
      if (!legacyHubs.isEmpty()) {
         LegacyHubsNotSupported fault = new LegacyHubsNotSupported();
         fault.setHubs(legacyHubs.toArray(new PlacementHub[legacyHubs.size()]));
         fault.setMessage("Legacy or vsanD hubs given.");
         throw fault;
      }
   }

   /**
    * Each hub's datastore type must match dsType, and the first mismatch throws. For example, a
    * PMEM system profile paired with a VVOL datastore fails here.
    */
   private void
   validateDefaultTypeForAllDatastores(DatastoreType dsType,
                                       List<PlacementHubInfo> hubInfoList)
      throws InvalidArgument, PBMFault {
      for (PlacementHubInfo hubInfo : hubInfoList) {
         if (!dsType.is(hubInfo.getHubType())) {
            String errMsg =
               String.format("Cannot set %s default profile for a %s datastore Id:%s",
                             dsType.name(), hubInfo.getHubType(), hubInfo.getHub().getHubId());
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage(errMsg);
            _logger.error(errMsg);
            throw fault;
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void validateDefaultPolicyForHubs(CapabilityBasedProfile profile,
                                            PlacementHub[] hubs)
      throws InvalidArgument, PBMFault {
      // Each registered provider validates in turn, and the first failure ends the loop, so later
      // providers are not consulted.
      List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
      String profileId = profile.getProfileId().getUniqueId();
      String errMsg =
         String.format("Failed to validate using profile ID: %s as default profile for hubs: %s.",
                       profileId, Arrays.toString(hubs));
      // One generic fault is built up front and thrown for every failure that is not already an
      // InvalidArgument or PBMFault.
      PBMFault fault = new PBMFault();
      fault.setMessage(errMsg);
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider providerObj = null;
         // Any failure while parsing the provider location URI or retrieving the remote object is
         // logged and replaced by the generic fault.
         try {
            providerObj =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                                              ProfileProvider.class, providerRef);
         } catch (Exception e) {
            _logger.error(errMsg, e);
            throw fault;
         }
         // The provider call is asynchronous, and f.get blocks until it completes or fails.
         Future<Void> f = new ClientFutureImpl<Void>();
         providerObj.validateDefaultPolicyForHubs(profile, hubs, f);
         try {
            f.get();
         } catch (InterruptedException e) {
            _logger.error(errMsg, e);
            throw fault;
         } catch (ExecutionException e) {
            _logger.error(errMsg, e);
            // A fault reported by the provider is unwrapped from the ExecutionException and
            // rethrown with its own type, so callers can tell a bad argument from a general fault.
            Throwable t = e.getCause();
            if (t instanceof InvalidArgument) {
               throw (InvalidArgument) t;
            } else if (t instanceof PBMFault) {
               throw (PBMFault) t;
            } else {
               throw fault;
            }
         }
      }
   }

   /**
    * The default system created profiles and their datastore types.
    */
   private static final Map<String, DatastoreType> defaultProfileDSTypeMap =
      ImmutableMap.of(
                      DefaultProfileEnums.VVOL.systemCreatedProfileTypeName()
                                              .toLowerCase(),
                      DatastoreType.VVOL,
                      DefaultProfileEnums.PMEM.systemCreatedProfileTypeName()
                                              .toLowerCase(),
                      DatastoreType.PMEM);

   /**
    * {@inheritDoc}
    */
   @Override
   public void assignDefaultRequirementProfile(CapabilityBasedProfile profile,
                                               PlacementHub[] hubs)
      throws InvalidArgument, LegacyHubsNotSupported,
      NonExistentHubs, PBMFault {
      // All checks run before any write, so a failing check persists nothing. The order is hub
      // type and existence, then object storage, then the profile-type or provider check.
      List<PlacementHubInfo> hubInfoList = validatePlacementHubs(hubs);
      validateObjectDatastore(hubInfoList);
      // The map keys are lower-cased, so the match ignores letter case. A profile whose system
      // type matches the VVOL or PMEM name is checked locally against the datastore types; any
      // other profile, including one with a null type, goes to provider validation.
      String defaultProfileType = StringUtils.lowerCase(profile.getSystemCreatedProfileType());
      if (defaultProfileDSTypeMap.keySet().contains(defaultProfileType)) {
         validateDefaultTypeForAllDatastores(defaultProfileDSTypeMap.get(defaultProfileType),
                                             hubInfoList);
      } else {
         validateDefaultPolicyForHubs(profile, hubs);
      }
      String profileId = profile.getProfileId().getUniqueId();
      // One mapping per input hub, all written in a single insert call. A storage failure becomes
      // a PBMFault, and its cause is only logged.
      List<DefaultProfileForHub> defaultProfileForHubList = new ArrayList<DefaultProfileForHub>();
      for (PlacementHub hub : hubs) {
         defaultProfileForHubList.add(new DefaultProfileForHub(hub, profile.getProfileId()));
      }
      try {
         _logger.debug("Inserting profile ID: {} to hub mappings.", profileId);
         _persistenceManager.insert(defaultProfileForHubList);
         _logger.debug("Successfully inserted profile ID: {} to hub mappings.", profileId);
      } catch (Exception e) {
         _logger.error("Unable to insert default profile to hub mappings for profile ID: {}",
                       profileId, e);
         PBMFault fault = new PBMFault();
         String errMsg = String.format("Unable to set profile ID: %s as the default profile for hubs.", profileId);
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   /*
    * Gets the default profile for a hub from the persistent store.
    * If missing an entry for any storage, then assume the system default
    * and persist it in the storage.
    *
    * @param hub
    * @return Profile ID
    */
   private ProfileId getDefaultProfile(PlacementHub hub) {
      VersionedObject<DefaultProfileForHub> entry =
         _persistenceManager.getDefaultProfileForHub(hub);
      ProfileId defaultProfileId = null;
      // A stored mapping wins; the system default applies only when none exists.
      if (null != entry) {
         defaultProfileId =
            entry.getValue().getProfileId();
      } else {
         // A VSAN type, compared by exact value, picks the VSAN default, and a PMEM type picks the
         // PMEM default. Every other type falls back to the VVOL default.
         String type = _vcQuery.getDatastoreType(hub.getHubId());
         String id = null;
         if (DatastoreType.VSAN.getValue().equals(type)) {
            id = DefaultProfileEnums.VSAN.profileId().getUniqueId();
         } else if (DatastoreType.PMEM.is(type)) {
            id = DefaultProfileEnums.PMEM.profileId().getUniqueId();
         } else {
            id = DefaultProfileEnums.VVOL.profileId().getUniqueId();
         }
         defaultProfileId = new ProfileId(id);
         _logger.debug("Did not find DRP entry for hub ID: {}." +
                       " Will use the system default ID: {}." +
                       " And make an entry in the persistent store.",
                       hub.getHubId(), id);
         DefaultProfileForHub defaultProfileForHub = new DefaultProfileForHub(hub, defaultProfileId);
         // Writing the default back makes later reads hit the store. Any exception from this
         // insert is not caught here and reaches the caller.
         _persistenceManager.insert(Collections.singletonList(defaultProfileForHub));
         _logger.debug("Successfully added {} to persistent store.", defaultProfileForHub);
      }
      return defaultProfileId;
   }

   @Override
   public Map<String, List<PlacementHub>> queryDefaultRequirementProfiles(
                                                                          PlacementHub[] hubs)
      throws InvalidArgument, LegacyHubsNotSupported, NonExistentHubs, PBMFault {
      // Unlike assignment and search, non-object datastores are accepted here; they get no default
      // profile and end up grouped under the null key.
      List<PlacementHubInfo> hubInfoList = validatePlacementHubs(hubs);
      // drpIds is indexed like hubs. validatePlacementHubs returns one entry per hub in the same
      // order, because it throws if any hub is missing, so index i refers to the same hub in both.
      ProfileId[] drpIds = new ProfileId[hubs.length];
      try {
         for (int i = 0; i < hubInfoList.size(); i++) {
            if (DatastoreType.isObjectStorage(hubInfoList.get(i).getHubType())) {
               drpIds[i] = getDefaultProfile(hubInfoList.get(i).getHub());
            }
         }
         Map<String, List<PlacementHub>> drpToHubsMap = new HashMap<String, List<PlacementHub>>();
         // Each distinct id, null included, scans all hubs once, and containsKey skips ids already
         // grouped. For example, ids [P, null, P] give {P: [h0, h2], null: [h1]}; HashMap accepts
         // the null key.
         for (ProfileId drpId : drpIds) {
            String profileId = (null == drpId) ? null : drpId.getUniqueId();
            if (!drpToHubsMap.containsKey(profileId)) {
               List<PlacementHub> associatedHubs = new ArrayList<PlacementHub>();
               for (int i = 0; i < hubs.length; i++) {
                  String id = (null == drpIds[i]) ? null : drpIds[i].getUniqueId();
                  if (null == profileId) {
                     if (null == id) {
                        associatedHubs.add(hubs[i]);
                     }
                  } else if (profileId.equals(id)) {
                     associatedHubs.add(hubs[i]);
                  }
               }
               drpToHubsMap.put(profileId, associatedHubs);
            }
         }
         return drpToHubsMap;
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         String errMsg = "Failed to fetch details for input hubs.";
         fault.setMessage(StringUtils.join(new String[] { errMsg, e.getMessage() }));
         _logger.error(errMsg, e);
         throw fault;
      }
   }

   /**
    * Check if the hub in the DRP entry still exists in the inventory
    *
    * @param entry
    * @return true, if exists, false otherwise
    */
   private boolean datastoreExists(VersionedObject<DefaultProfileForHub> entry) {
      // Builds a managed object reference from the stored hub type and id and asks the VC query
      // cache whether it is present.
      PlacementHub hub = entry.getValue().getHub();
      ManagedObjectReference dsMoref =
         VcInventoryUtil.getMo(hub.getHubType(), hub.getHubId());
      if (_vcQuery.isDatastorePresent(dsMoref)) {
         return true;
      }
      _logger.debug("Hub does not exist in the inventory: {}", hub);
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PlacementHub[] getAssignedHubs(ProfileId profileId)
      throws ProfileStorageFault {
      try {
         // Only mappings whose datastore is still present are returned. Stale mappings are skipped
         // here but not deleted.
         List<VersionedObject<DefaultProfileForHub>> entries =
            _persistenceManager.getAssigned(profileId);
         List<PlacementHub> existingHubs = new ArrayList<PlacementHub>();
         for (VersionedObject<DefaultProfileForHub> entry : entries) {
            if (datastoreExists(entry)) {
               existingHubs.add(entry.getValue().getHub());
            }
         }
         return existingHubs.toArray(new PlacementHub[existingHubs.size()]);
      } catch (Exception e) {
         String errMsg = String.format("Unable to get hubs assigned with default profile ID: %s",
                                       profileId.getUniqueId());
         _logger.error(errMsg, e);
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteStaleEntries() throws ProfileStorageFault {
      try {
         // Every entry that getAssigned returns for a null profile id is checked, and those whose
         // datastore is gone are deleted in one batch call. The delete call is skipped when
         // nothing is stale.
         List<VersionedObject<DefaultProfileForHub>> entries =
            _persistenceManager.getAssigned(null);
         List<VersionedObject<? extends Serializable>> staleEntries =
            new ArrayList<VersionedObject<? extends Serializable>>();
         for (VersionedObject<DefaultProfileForHub> entry : entries) {
            if (!datastoreExists(entry)) {
               staleEntries.add(entry);
            }
         }
         if (staleEntries.size() > 0) {
            _logger.debug("Deleting stale entries: {}", staleEntries);
            _persistenceManager.delete(staleEntries);
         } else {
            _logger.debug("There are no stale entries");
         }
      } catch (Exception e) {
         String errMsg = "Unable to delete stale entries";
         _logger.error(errMsg, e);
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Profile[] searchApplicableDefaultProfile(
                                                   Profile[] profiles, PlacementHub[] hubs)
      throws InvalidArgument, NonExistentHubs, LegacyHubsNotSupported, PBMFault, Exception {

      // Validation matches assignment. Unlike validateDefaultPolicyForHubs, failures in URI
      // parsing, provider retrieval or the future are not wrapped and propagate as thrown.
      List<PlacementHubInfo> hubInfoList = validatePlacementHubs(hubs);
      validateObjectDatastore(hubInfoList);
      List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
      List<Profile> applicableProfiles = new ArrayList<Profile>();
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider providerObj = null;
         providerObj =
            PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                                           ProfileProvider.class, providerRef);
         Future<Profile[]> f = new ClientFutureImpl<Profile[]>();
         providerObj.searchApplicableDefaultProfile(profiles,
                                                    hubInfoList.toArray(new PlacementHubInfo[hubInfoList.size()]),
                                                    f);
         // Results are concatenated in provider order. A null result adds nothing, and duplicates
         // across providers are kept.
         Profile[] res = f.get();
         if (null != res) {
            applicableProfiles.addAll(Arrays.asList(res));
         }
      }
      return applicableProfiles.toArray(new Profile[applicableProfiles.size()]);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.pbm.profile.DefaultProfileService#validatePlacementHubs(com
    * .vmware.vim.binding.pbm.placement.PlacementHub[])
    */
   @Override
   public List<PlacementHubInfo> validatePlacementHubs(PlacementHub[] hubs)
      throws InvalidArgument, NonExistentHubs {
      // The hub-type check runs first, so non-datastore hubs are rejected without a VC lookup.
      validateHubsAreDatastores(hubs);
      return validateExistenceAndGetDatastoreType(hubs);
   }
}
