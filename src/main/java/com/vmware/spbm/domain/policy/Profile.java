package com.vmware.spbm.domain.policy;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.AssociatedPolicyCapabilities;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * A storage policy as the domain layer sees it: its id, its name and its sub profiles (rule
 * sets). The root of a profile tree, so it has no parent. Not serializable: holders keep it in a
 * transient field. Equality covers id and sub profiles.
 */
public class Profile implements ProfileNode, Loggable {
   /** The categories of a profile. */
   public enum ProfileCategory {
      REQUIREMENT
   }

   private final String profileId;
   private final String name;
   private final List<SubProfile> subProfiles;
   private String lineOfService;

   /**
    * The list is kept as given. Each sub profile gets this profile as its parent, so a sub profile
    * passed to two profiles ends up with the later one.
    */
   private Profile(String profileId, String name, List<SubProfile> subProfiles) {
      this.profileId = profileId;
      this.name = name;
      this.subProfiles = subProfiles;
      for (SubProfile subProfile : subProfiles) {
         subProfile.setParent(this);
      }
   }

   /**
    * The domain form of a VMODL profile. The sub profiles come from the constraints of a
    * capability based profile given as sub profiles; any other profile has none. Each capability
    * holds the properties of all its constraints, and a DiscreteSet value becomes a domain
    * DiscreteSet.
    */
   public static Profile convertToDomainProfile(
         com.vmware.vim.binding.pbm.profile.Profile profile) {
      // A null profile fails at once with a NullPointerException naming "profile".
      Preconditions.checkNotNull(profile, "profile");
      List<SubProfile> subProfiles = new ArrayList<>();
      if (profile instanceof CapabilityBasedProfile) {
         CapabilityConstraints constraints = ((CapabilityBasedProfile) profile).getConstraints();
         // Constraints of any other kind, or null sub profiles, give a profile with no sub
         // profiles rather than an error.
         if (constraints instanceof SubProfileCapabilityConstraints
               && ((SubProfileCapabilityConstraints) constraints).getSubProfiles() != null) {
            for (SubProfileCapabilityConstraints.SubProfile subProfile :
                  ((SubProfileCapabilityConstraints) constraints).getSubProfiles()) {
               subProfiles.add(convertSubProfile(subProfile));
            }
         }
      }
      // A profile without an id gets a null id; equality and hash then rest on the sub profiles
      // alone.
      String profileId = profile.getProfileId() != null ?
            profile.getProfileId().getUniqueId() : null;
      Profile result = new Profile(profileId, profile.getName(), subProfiles);
      // Set after construction because the constructor does not take it; it stays null for any
      // profile that is not capability based.
      if (profile instanceof CapabilityBasedProfile) {
         result.lineOfService = ((CapabilityBasedProfile) profile).getLineOfService();
      }
      return result;
   }

   private static SubProfile convertSubProfile(
         SubProfileCapabilityConstraints.SubProfile subProfile) {
      List<CapabilityInstance> capabilities = new ArrayList<>();
      for (com.vmware.vim.binding.pbm.capability.CapabilityInstance capability :
            nullToEmpty(subProfile.getCapability())) {
         List<PropertyInstance<?>> properties = new ArrayList<>();
         // The properties of all constraints of a capability go into one list, so constraint
         // boundaries are lost; DomainToVmodlConverter turns them back into a single constraint.
         for (ConstraintInstance constraint : nullToEmpty(capability.getConstraint())) {
            for (com.vmware.vim.binding.pbm.capability.PropertyInstance property :
                  nullToEmpty(constraint.getPropertyInstance())) {
               properties.add(new PropertyInstance<>(property.getId(),
                     convertValue(property.getValue())));
            }
         }
         // A capability without an id throws a NullPointerException here.
         capabilities.add(new CapabilityInstance.Builder(properties,
               capability.getId().getNamespace(), capability.getId().getId()).build());
      }
      return new SubProfile.Builder(subProfile.getName(), capabilities).build();
   }

   /**
    * Only a VMODL DiscreteSet is rebuilt; any other value is passed on as the same object.
    */
   private static Object convertValue(Object value) {
      if (value instanceof com.vmware.vim.binding.pbm.capability.types.DiscreteSet) {
         Object[] values =
               ((com.vmware.vim.binding.pbm.capability.types.DiscreteSet) value).getValues();
         return new DiscreteSet.Builder<Object>(
               values == null ? null : Arrays.asList(values)).build();
      }
      return value;
   }

   /**
    * Arrays.asList is a fixed-size view of the array; callers only iterate over it.
    */
   private static <T> List<T> nullToEmpty(T[] array) {
      return array == null ? Collections.emptyList() : Arrays.asList(array);
   }

   public String getProfileId() {
      return profileId;
   }

   public List<SubProfile> getSubProfiles() {
      return Collections.unmodifiableList(subProfiles);
   }

   public String getName() {
      return name;
   }

   /** The line of service of a data service policy (policy component); null for others. */
   public String getLineOfService() {
      return lineOfService;
   }

   /**
    * Fills the result of the request with the values of the asked properties ("namespace/
    * capability/property") found in the rules of this profile, in the order of the rule sets;
    * a property the profile has no rule for gives no value.
    */
   public AssociatedPolicyCapabilities findCapabilityProperties(
         AssociatedPolicyCapabilities request, ProfileProcessor profileProcessor) {
      List<AssociatedPolicyCapabilities.CanonicalPropertyValue> values = new ArrayList<>();
      // A request without property ids gets an empty values array, not a null one.
      for (AssociatedPolicyCapabilities.CanonicalPropertyId id : nullToEmpty(
            request.getPropertyIds())) {
         CanonicalPropertyName name = new CanonicalPropertyName(id);
         // The asked ids form the outer loop, so values come grouped in request order. An id
         // matched in several rule sets gives several values, and duplicates are kept.
         for (SubProfile subProfile : subProfiles) {
            for (CapabilityInstance capability : subProfile.getCapabilityInstances()) {
               if (!name.isSameNamespace(capability)) {
                  continue;
               }
               for (PropertyInstance<?> property : capability.getPropertyInstances()) {
                  if (name.isSameCapabilityProperty(property)) {
                     values.add(CanonicalPropertyName.makeCanonicalPropertyValue(property));
                  }
               }
            }
         }
      }
      AssociatedPolicyCapabilities.AssociatedPolicyCapabilitiesResult result =
            new AssociatedPolicyCapabilities.AssociatedPolicyCapabilitiesResult();
      result.setValues(values.toArray(new AssociatedPolicyCapabilities.CanonicalPropertyValue[0]));
      // The request is changed in place and also returned.
      request.setResult(result);
      return request;
   }

   /**
    * The replication groups of the entities associated with this profile: each rule set is split
    * into the blobs of the providers owning its rules, and the vendor provider of each entity's
    * storage answers for the entities it serves (VASA 3.0 providers ask SMS, the others refuse
    * with NotSupported). An entity that no provider of any blob serves gets no result.
    */
   public Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor, Set<EntitySubject> subjects) throws Exception {
      Set<QueryReplicationGroupResult> results = new HashSet<>();
      // A subject is answered for once. The first blob, in rule set order, whose provider serves
      // it wins, and later blobs skip it.
      Set<EntitySubject> left = new HashSet<>(subjects);
      for (SubProfile subProfile : subProfiles) {
         for (Map.Entry<SchemaNamespaceInfo, Set<CapabilityInstance>> owned : profileProcessor
               .aggregateByOwnerID(subProfile).entrySet()) {
            PolicyBlob blob = new PolicyBlob(owned.getKey(), owned.getValue());
            Map<VendorProvider, Set<EntitySubject>> byProvider = new HashMap<>();
            for (EntitySubject subject : left) {
               // A subject without a storage id is looked up with null storage info.
               VendorProvider provider = VendorProvider.getVendorProvider(blob, subject
                     .getStorageId() == null ? null : profileProcessor.getPolicyDataCache()
                     .fetchStorageIdInfo(subject.getStorageId()));
               // A subject no provider of this blob serves stays in left for the next blob.
               if (provider != null) {
                  byProvider.computeIfAbsent(provider, p -> new HashSet<>()).add(subject);
               }
            }
            for (Map.Entry<VendorProvider, Set<EntitySubject>> entry : byProvider.entrySet()) {
               results.addAll(entry.getKey().queryReplicationGroups(profileProcessor, blob,
                     entry.getValue()));
               // Subjects are removed only after their provider has answered; an exception from
               // the provider ends the whole query with no results.
               left.removeAll(entry.getValue());
            }
         }
      }
      return results;
   }

   @Override
   public List<SubProfile> getChildren() {
      return getSubProfiles();
   }

   /**
    * Always null: a profile is the root of its tree.
    */
   @Override
   public ProfileNode getParent() {
      return null;
   }

   @Override
   public void setParent(ProfileNode parent) {
      // A profile is never a child of another node, so this always throws.
      throw new UnsupportedOperationException("A profile is the root of a profile tree");
   }

   /**
    * The compliance of the subjects with this profile: a subject complies with a sub profile when
    * it complies with every policy blob of it (AND), and with the profile when it complies with one
    * of its sub profiles (OR). A blob is checked by the vendor provider serving the storage of the
    * subject; a subject whose storage no provider of the blob serves does not comply, with the
    * rules of the blob violated. A blob the provider returns no result for leaves the subject
    * compliant, as does a profile without sub profiles.
    */
   public Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
         Set<EntitySubject> subjects) throws Exception {
      // Null means that no sub profile has been merged yet. This differs from an empty map, which
      // a sub profile with no subjects gives.
      Map<String, ComplianceResult> ofProfile = null;
      for (SubProfile subProfile : subProfiles) {
         // Each sub profile starts with every subject compliant and no rules violated, so the AND
         // over blobs can only lower it. A subject that no blob result names stays compliant.
         Map<String, ComplianceResult> ofSubProfile = ComplianceUtil.getEntityIdToComplianceResult(
               ComplianceResultFactory.createComplianceResults(subjects,
                     ComplianceResult.ComplianceStatus.compliant, Collections.emptySet()));
         for (Map.Entry<SchemaNamespaceInfo, Set<CapabilityInstance>> owner :
               profileProcessor.aggregateByOwnerID(subProfile).entrySet()) {
            for (ComplianceResult result : getBlobCompliance(profileProcessor,
                  new PolicyBlob(owner.getKey(), owner.getValue()), subjects)) {
               String key = result.getEntity().getKey();
               ofSubProfile.put(key,
                     ComplianceUtil.mergeComplianceResults(ofSubProfile.get(key), result, true));
            }
         }
         // The first sub profile's results are taken as they are, so the OR starts from a real
         // result rather than from a default status.
         if (ofProfile == null) {
            ofProfile = ofSubProfile;
            continue;
         }
         for (Map.Entry<String, ComplianceResult> result : ofSubProfile.entrySet()) {
            ofProfile.put(result.getKey(), ComplianceUtil.mergeComplianceResults(
                  ofProfile.get(result.getKey()), result.getValue(), false));
         }
      }
      // Without sub profiles, every subject is compliant.
      List<ComplianceResult> results = new ArrayList<>(ofProfile == null
            ? ComplianceResultFactory.createComplianceResults(subjects,
                  ComplianceResult.ComplianceStatus.compliant, Collections.emptySet())
            : ofProfile.values());
      for (ComplianceResult result : results) {
         // Results a provider left without a task status get success; a status a provider set is
         // kept.
         if (result.getComplianceTaskStatus() == null) {
            result.setComplianceTaskStatus(ComplianceResult.ComplianceTaskStatus.success.name());
         }
      }
      return new HashSet<>(results);
   }

   private static Set<ComplianceResult> getBlobCompliance(ProfileProcessor profileProcessor,
         PolicyBlob blob, Set<EntitySubject> subjects) throws Exception {
      // Subjects are grouped so that each provider is called once per blob with all the subjects
      // it serves.
      Map<VendorProvider, Set<EntitySubject>> byProvider = new HashMap<>();
      Set<EntitySubject> notServed = new HashSet<>();
      for (EntitySubject subject : subjects) {
         StorageIdInfo storageInfo = subject.getStorageId() == null ? null
               : profileProcessor.getPolicyDataCache().fetchStorageIdInfo(subject.getStorageId());
         VendorProvider provider = VendorProvider.getVendorProvider(blob, storageInfo);
         if (provider == null) {
            notServed.add(subject);
         } else {
            byProvider.computeIfAbsent(provider, p -> new HashSet<>()).add(subject);
         }
      }
      Set<ComplianceResult> results = new HashSet<>();
      if (!notServed.isEmpty()) {
         // Unserved subjects get nonCompliant, with every capability of the blob as violated.
         results.addAll(ComplianceResultFactory.createComplianceResults(notServed,
               ComplianceResult.ComplianceStatus.nonCompliant, blob.getCapabilityInstances()));
      }
      for (Map.Entry<VendorProvider, Set<EntitySubject>> entry : byProvider.entrySet()) {
         results.addAll(entry.getKey().getCompliance(profileProcessor, blob, entry.getValue()));
      }
      return results;
   }

   @Override
   public int hashCode() {
      // Name and line of service take no part in hash or equality.
      return Objects.hash(profileId, subProfiles);
   }

   /**
    * The check made before a profile deletion ("PbmDelete", the ProfileId[] first argument) is
    * served: a profile that a stored profile left in place uses as a component (a capability of
    * the data service namespace with its id) cannot be deleted; the call is refused with a
    * PBMFault naming both.
    */
   public static PreValidationHandler getProfileChangesPreValidator(
         PersistenceManager persistenceManager, ProfileProcessor profileProcessor) {
      return activation -> {
         // Every other method passes without a check.
         if (!"PbmDelete".equals(activation.getMethod().getWsdlName())) {
            return;
         }
         Set<String> deleted = new HashSet<>();
         // The first argument is cast to ProfileId[]; a null array throws a NullPointerException
         // here.
         for (ProfileId profileId : (ProfileId[]) activation.getArgs()[0]) {
            deleted.add(profileId.getUniqueId());
         }
         // Profiles deleted in the same call are left out, so a profile that uses another one
         // deleted alongside it does not block the call.
         Set<String> kept = new HashSet<>(persistenceManager.getAllCapabilityBasedProfileIds());
         kept.removeAll(deleted);
         Map<String, Profile> profiles;
         // If the profiles cannot be read, the deletion is refused with a PBMFault carrying the
         // cause's message, rather than going ahead unchecked.
         try {
            profiles = profileProcessor.getProfileIdsToProfiles(kept);
         } catch (Exception e) {
            PBMFault fault = new PBMFault();
            fault.setMessage("Cannot read the profiles: " + e.getMessage());
            throw fault;
         }
         for (Profile profile : profiles.values()) {
            for (SubProfile subProfile : profile.getSubProfiles()) {
               for (CapabilityInstance capability : subProfile.getCapabilityInstances()) {
                  // Only data service capabilities count as component references, and their
                  // capability id is compared with profile unique ids. The first match throws, so
                  // only one pair is named.
                  if (Namespace.DATA_SERVICE_NS.equals(capability.getNamespace().getValue())
                        && deleted.contains(capability.getId())) {
                     PBMFault fault = new PBMFault();
                     fault.setMessage(String.format("Profile %s is in use by profile %s",
                           capability.getId(), profile.getProfileId()));
                     throw fault;
                  }
               }
            }
         }
      };
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      Profile other = (Profile) obj;
      return Objects.equals(profileId, other.profileId)
            && Objects.equals(subProfiles, other.subProfiles);
   }

   @Override
   public String toString() {
      // TRACE so that the default string carries full detail, sub profiles included.
      return toString(0, Level.TRACE);
   }

   public String toString(int depth, Level level) {
      final StringHelper helper = new StringHelper(this.getClass(), depth, level);
      helper.add("profileId", profileId);
      helper.add("name", name);
      // In log4j a lower level number is finer, so sub profiles are logged only at DEBUG or TRACE.
      if (level.toInt() <= Level.DEBUG_INT) {
         helper.add("subProfiles", subProfiles);
      }
      return helper.toString();
   }
}
