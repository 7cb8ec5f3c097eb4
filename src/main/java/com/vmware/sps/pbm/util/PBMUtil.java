package com.vmware.sps.pbm.util;

import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Static helpers of the storage policy service.
 */
public final class PBMUtil {

   /**
    * Separates the VM id from the disk key in parseVirtualDiskKey.
    */
   private static final String DISK_KEY_SEPARATOR = ":";

   /**
    * Joins the namespace and version of a schema id, and the parts of the seed of a system label
    * profile id.
    */
   private static final String SCHEMA_ID_SEPARATOR = "_";

   private static final String SYSTEM_LABEL = "SystemLabel";

   private PBMUtil() {
   }

   /**
    * The id under which a capability schema is registered: its namespace and version, e.g.
    * "com.vmware.storageprofile.std_1.0". It starts with the namespace, as
    * Namespace.isIOFilterSchema expects.
    */
   public static String getSchemaId(String namespace, String version) {
      // Plain concatenation: a null part becomes the text "null".
      return namespace + SCHEMA_ID_SEPARATOR + version;
   }

   /**
    * The text form of a VMODL object, for logs: its type and field values.
    */
   public static String serializeObject(Object object) {
      // A null object gives "null" and does not throw.
      return String.valueOf(object);
   }

   /**
    * Splits a virtual disk key "vmId:diskKey" (e.g. "vm-12:2000") at its first ':'.
    *
    * @return the VM id as key and the disk key as value
    * @throws IllegalArgumentException if the key is null or has no ':'
    */
   public static KeyValue parseVirtualDiskKey(String virtualDiskKey) {
      // A null key maps to -1, so it gets the same IllegalArgumentException as a key without ':'.
      int index = virtualDiskKey == null ? -1 : virtualDiskKey.indexOf(DISK_KEY_SEPARATOR);
      if (index == -1) {
         throw new IllegalArgumentException("Invalid virtual disk key: " + virtualDiskKey);
      }
      // Only the first ':' splits. For example, "vm-12:2000:x" gives "vm-12" and "2000:x", and
      // ":2000" gives an empty VM id.
      return new KeyValue(virtualDiskKey.substring(0, index),
            virtualDiskKey.substring(index + DISK_KEY_SEPARATOR.length()));
   }

   /**
    * The resource profile of one storage capability of a VASA 1.0 provider of the namespace: one
    * rule set with the capability "SystemLabel" of the provider's legacy schema namespace, whose
    * value is the capability name. Its id is derived from the schema namespace and the name, so a
    * new sync gives the same id.
    */
   public static CapabilityBasedProfile getCapabilityBasedProfile(String namespace, String name,
         String detail) {
      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
      CapabilityInstance capability = new CapabilityInstance(
            new CapabilityMetadata.UniqueId(schemaNamespace, SYSTEM_LABEL),
            new ConstraintInstance[] { new ConstraintInstance(
                  new PropertyInstance[] { new PropertyInstance(SYSTEM_LABEL, name) }) });
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      // nameUUIDFromBytes always gives the same UUID for the same bytes, so the seed
      // "<schemaNamespace>_<name>" fixes the id across syncs.
      profile.setProfileId(new ProfileId(UUID.nameUUIDFromBytes(
            (schemaNamespace + SCHEMA_ID_SEPARATOR + name).getBytes(StandardCharsets.UTF_8))
            .toString()));
      profile.setName(name);
      profile.setDescription(detail);
      profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.name());
      profile.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE.name()));
      profile.setConstraints(new SubProfileCapabilityConstraints(
            new SubProfileCapabilityConstraints.SubProfile[] {
                  new SubProfileCapabilityConstraints.SubProfile(name,
                        new CapabilityInstance[] { capability }) }));
      return profile;
   }

   /**
    * One compatibility result per hub, holding only the hub; none for a null array.
    */
   public static CompatibilityResult[] getCompatibilityResult(PlacementHub[] hubs) {
      // Returns an empty array, not null, so callers can iterate without a null check.
      if (hubs == null) {
         return new CompatibilityResult[0];
      }
      CompatibilityResult[] results = new CompatibilityResult[hubs.length];
      for (int i = 0; i < hubs.length; i++) {
         results[i] = CompatibilityResultUtil.newCompatResultWithHub(hubs[i]);
      }
      return results;
   }

   /**
    * The sub profiles of constraints given as sub profiles; null for any other constraints.
    */
   public static SubProfile[] extractSubProfiles(CapabilityConstraints constraints) {
      // Null constraints fail instanceof and also give null.
      return constraints instanceof SubProfileCapabilityConstraints
            ? ((SubProfileCapabilityConstraints) constraints).getSubProfiles() : null;
   }

   public static SubProfile[] extractSubProfiles(CapabilityBasedProfile profile) {
      // The profile must be non-null; only its constraints may be null.
      return extractSubProfiles(profile.getConstraints());
   }

   /**
    * The sub profile (its name and capabilities) restricted to the hubs as candidates.
    */
   public static SubProfileWithCandidates addCandidatesToSubProfile(Map<String, PlacementHub> hubs,
         SubProfile subProfile) {
      // Candidates follow the iteration order of the map's values, and the map must be non-null.
      return new SubProfileWithCandidates(subProfile.getName(), subProfile.getCapability(),
            hubs.values().toArray(new PlacementHub[0]));
   }

   /**
    * The union (isUnion) or the intersection of two selections of hubs by hub id; a null first
    * selection is no selection yet, so the second is taken as it is.
    */
   public static HashMap<String, PlacementHub> combineSelection(boolean isUnion,
         HashMap<String, PlacementHub> selection, HashMap<String, PlacementHub> other) {
      // Works on a copy of other, so neither input map is changed when selection is non-null.
      HashMap<String, PlacementHub> result = new HashMap<>(other);
      if (selection == null) {
         return result;
      }
      if (isUnion) {
         // Union of {a,b} with {b,c} gives {a,b,c}; for a shared id, the hub from selection wins.
         result.putAll(selection);
      } else {
         // Intersection of {a,b} with {b,c} gives {b}, holding the hub object from other.
         result.keySet().retainAll(selection.keySet());
      }
      return result;
   }

   /**
    * combineSelection with the hubs of an array; a null array is no selection.
    */
   public static HashMap<String, PlacementHub> combineSelection(boolean isUnion,
         HashMap<String, PlacementHub> selection, PlacementHub[] hubs) {
      if (hubs == null) {
         // The selection itself is returned, not a copy, and it may be null.
         return selection;
      }
      HashMap<String, PlacementHub> other = new HashMap<>();
      for (PlacementHub hub : hubs) {
         // For duplicate ids in the array, the later hub wins. An empty array turns an
         // intersection into an empty map.
         other.put(hub.getHubId(), hub);
      }
      return combineSelection(isUnion, selection, other);
   }

   /**
    * The resource profiles the VASA providers associate with the storage ids of the datastore.
    */
   public static List<CapabilityBasedProfile> getResourceProfiles(ManagedObjectReference datastore,
         VcQuery vcQuery, PersistenceManager persistenceManager) {
      List<CapabilityBasedProfile> result = new ArrayList<>();
      for (String storageId : vcQuery.getStorageIds(datastore)) {
         // Every provider's map for the storage id is read, so the same profile id can be added
         // more than once.
         for (VersionedObject<StorageIdToCapabilityProfileIdsMap> map : persistenceManager
               .getStorageIdToCapabilityProfileIdsMap(storageId)) {
            CapabilityProfileInfo[] infos = map.getValue().getCapabilityProfileInfos();
            // A map without profile infos counts as empty.
            for (CapabilityProfileInfo info : infos == null ? new CapabilityProfileInfo[0] : infos) {
               for (VersionedObject<CapabilityProfile> profile : persistenceManager
                     .getCapabilityProfiles(info.getCapabilityProfileId())) {
                  result.add(profile.getValue().getCapabilityBasedProfile());
               }
            }
         }
      }
      return result;
   }

   /**
    * The system labels of a datastore: the values of the "SystemLabel" capabilities of its
    * resource profiles (the storage capabilities of VASA 1.0 providers).
    */
   public static List<String> getSystemLabels(ManagedObjectReference datastore, VcQuery vcQuery,
         PersistenceManager persistenceManager) {
      List<String> labels = new ArrayList<>();
      for (CapabilityBasedProfile profile : getResourceProfiles(datastore, vcQuery,
            persistenceManager)) {
         SubProfile[] subProfiles = extractSubProfiles(profile);
         // Profiles whose constraints are not sub profiles are skipped.
         for (SubProfile subProfile : subProfiles == null ? new SubProfile[0] : subProfiles) {
            for (CapabilityInstance capability : subProfile.getCapability()) {
               // Matched by capability id alone; the namespace is not compared.
               if (SYSTEM_LABEL.equals(capability.getId().getId())) {
                  for (ConstraintInstance constraint : capability.getConstraint()) {
                     for (PropertyInstance property : constraint.getPropertyInstance()) {
                        // Every property of every constraint counts; a null value becomes "null".
                        labels.add(String.valueOf(property.getValue()));
                     }
                  }
               }
            }
         }
      }
      return labels;
   }

   /**
    * Sets the localizable message of the fault: the key, the values as arguments "0", "1", ...
    * and the fault's message as text.
    */
   public static void populatePBMFaultMessage(MethodFault fault, String key, String[] values) {
      List<KeyAnyValue> args = new ArrayList<>();
      // Null values give no arguments. For example, {"a","b"} gives the keys "0" and "1".
      for (int i = 0; values != null && i < values.length; i++) {
         KeyAnyValue arg = new KeyAnyValue();
         arg.setKey(String.valueOf(i));
         arg.setValue(values[i]);
         args.add(arg);
      }
      // Replaces any existing fault messages with this single one. The text is the fault's message
      // at call time, so it must be set before this call.
      fault.setFaultMessage(new LocalizableMessage[] {
            new LocalizableMessage(key, args.toArray(new KeyAnyValue[0]), fault.getMessage()) });
   }

   /**
    * The metadata of the capability among the schemas registered for storage.
    *
    * @throws NotFound if no registered schema holds it
    */
   public static CapabilityMetadata getCapabilityMetaData(ProfileManager profileManager,
         CapabilityMetadata.UniqueId id) throws PBMFault {
      // The fetch reports into this future; get() blocks until it completes.
      BlockingFuture<CapabilityObjectMetadataPerCategory[]> categories = new BlockingFuture<>();
      profileManager.fetchCapabilityMetadata(new ResourceType(ResourceTypeEnum.STORAGE.name()),
            null, categories);
      try {
         // The first matching capability across all categories is returned.
         for (CapabilityObjectMetadataPerCategory category : categories.get()) {
            for (CapabilityMetadata metadata : category.getCapabilityMetadata()) {
               if (id.equals(metadata.getId())) {
                  return metadata;
               }
            }
         }
      } catch (InterruptedException | ExecutionException e) {
         // A failed or interrupted fetch is also reported as NotFound, carrying the cause's
         // message.
         throw notFound("Cannot read the capability metadata: " + e.getMessage());
      }
      throw notFound("No capability metadata for " + id.getNamespace() + "." + id.getId());
   }

   /**
    * The summary (label) of the property of the capability in its registered schema.
    *
    * @throws NotFound if the schema does not hold the capability or the property
    */
   public static ExtendedElementDescription getPropertySummary(ProfileManager profileManager,
         CapabilityMetadata.UniqueId id, PropertyInstance property) throws PBMFault {
      PropertyMetadata[] properties = getCapabilityMetaData(profileManager, id).getPropertyMetadata();
      // Null property metadata counts as none, which leads to NotFound.
      for (PropertyMetadata metadata : properties == null ? new PropertyMetadata[0] : properties) {
         if (metadata.getId().equals(property.getId())) {
            return metadata.getSummary();
         }
      }
      throw notFound("No property " + property.getId() + " in capability " + id.getId());
   }

   private static NotFound notFound(String message) {
      NotFound fault = new NotFound();
      fault.setMessage(message);
      return fault;
   }
}
