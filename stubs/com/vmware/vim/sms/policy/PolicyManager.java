/*
 * Stand-in for the SMS policy manager: the policy queries SMS forwards to the VASA providers,
 * answered from the providers of the SMS stand-in (their inventory lines are listed in SmsStandIn).
 * vSAN compliance of storage objects (queryComplianceResult) comes from inventory lines
 *   vsanobject.<uuid>.compliance=<compliant, nonCompliant, unknown, ...>  (unknown when absent)
 *   vsanobject.<uuid>.profile=<id of the profile vSAN applied to the object>
 */
package com.vmware.vim.sms.policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.SmsStandIn;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.data.ServerObjectSpec;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.compliance.EntityComplianceResult;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.fault.NotFound;
import com.vmware.vim.storage.common.vc.VcStandIn;

public class PolicyManager {
   private static final String VASA10 = "1.0";

   private final SmsStandIn _sms;

   public PolicyManager(SmsStandIn sms) {
      _sms = sms;
   }

   /** VASA 1.0 providers report storage capabilities. */
   public boolean isCapabilityProfileSupported(String providerId) throws ProviderNotFoundException {
      return VASA10.equals(_sms.getProvider(providerId).getVasaVersion());
   }

   /** Providers of VASA 1.5 and above report capability schemas and profiles. */
   public boolean isProfileBasedManagementSupported(String providerId)
         throws ProviderNotFoundException {
      return !isCapabilityProfileSupported(providerId);
   }

   /** The storage capabilities of a provider ("capability.<id>=<name>"). */
   public StorageCapability[] queryStorageCapability(String providerId)
         throws ProviderNotFoundException {
      List<StorageCapability> result = new ArrayList<>();
      _sms.getAttributes(providerId, "capability.").forEach(
            (id, name) -> result.add(new StorageCapability(id, name, name)));
      return result.toArray(new StorageCapability[0]);
   }

   /** One association per storage of the provider and capability (profile) id it lists. */
   public StorageCapabilityAssociation[] queryStorageCapabilityAssociation(String providerId)
         throws ProviderNotFoundException {
      List<StorageCapabilityAssociation> result = new ArrayList<>();
      _sms.getAttributes(providerId, "storage.").forEach((storageId, ids) -> {
         for (String id : VcStandIn.list(ids)) {
            result.add(new StorageCapabilityAssociation(storageId, id));
         }
      });
      return result.toArray(new StorageCapabilityAssociation[0]);
   }

   /** The capability schemas of a provider ("schema.<namespace>=<capabilityId>,..."), new objects. */
   public CapabilityObjectSchema[] queryCapabilitySchema(String providerId)
         throws ProviderNotFoundException {
      List<CapabilityObjectSchema> result = new ArrayList<>();
      _sms.getAttributes(providerId, "schema.").forEach((namespace, capabilityIds) -> {
         List<CapabilityMetadata> capabilities = new ArrayList<>();
         for (String id : VcStandIn.list(capabilityIds)) {
            capabilities.add(new CapabilityMetadata(new CapabilityMetadata.UniqueId(namespace, id),
                  description(id), false, false, null, false, new PropertyMetadata[] {
                        new PropertyMetadata(id, description(id), false,
                              new TypeInfo(BuiltinTypesEnum.XSD_STRING.toString()), null, null,
                              null) }));
         }
         CapabilityObjectSchema.NamespaceInfo namespaceInfo =
               new CapabilityObjectSchema.NamespaceInfo();
         namespaceInfo.setNamespace(namespace);
         namespaceInfo.setVersion("1.0");
         namespaceInfo.setInfo(description(namespace));
         result.add(new CapabilityObjectSchema(
               new CapabilityObjectSchema.VendorInfo(providerId, description(providerId)),
               namespaceInfo, null, new CapabilityObjectMetadataPerCategory[] {
                     new CapabilityObjectMetadataPerCategory(namespace,
                           capabilities.toArray(new CapabilityMetadata[0])) }));
      });
      return result.toArray(new CapabilityObjectSchema[0]);
   }

   /**
    * For each resource (storage id), the resource profiles its provider associates with it; a
    * resource no registered provider lists has none.
    */
   public ResourceAssociation[] queryCapabilityProfileForResource(String[] resourceIds) {
      List<ResourceAssociation> result = new ArrayList<>();
      for (String resourceId : resourceIds) {
         List<CapabilityBasedProfile> profiles = new ArrayList<>();
         for (String providerId : _sms.getInventoryProviders()) {
            try {
               Map<String, String> attributes = _sms.getAttributes(providerId);
               for (String profileId : VcStandIn.list(attributes.get("storage." + resourceId))) {
                  if (attributes.containsKey("profile." + profileId)) {
                     profiles.add(resourceProfile(providerId, profileId));
                  }
               }
            } catch (ProviderNotFoundException e) {
               // not registered: not asked
            }
         }
         result.add(new ResourceAssociation(resourceId,
               profiles.toArray(new CapabilityBasedProfile[0])));
      }
      return result.toArray(new ResourceAssociation[0]);
   }

   /**
    * The rules of the profile that the schemas of the registered providers hold, one
    * "<namespace>.<capability>.<property>=<value>" line each; null when there are none.
    */
   public String fetchContent(CapabilityBasedProfile profile, ReplicationSpec replicationSpec,
         KeyValue[] profileParams) {
      List<String> namespaces = new ArrayList<>();
      for (String providerId : _sms.getInventoryProviders()) {
         try {
            namespaces.addAll(_sms.getAttributes(providerId, "schema.").keySet());
         } catch (ProviderNotFoundException e) {
            // not registered: not asked
         }
      }
      StringBuilder content = new StringBuilder();
      CapabilityConstraints constraints = profile.getConstraints();
      if (constraints instanceof SubProfileCapabilityConstraints
            && ((SubProfileCapabilityConstraints) constraints).getSubProfiles() != null) {
         for (SubProfileCapabilityConstraints.SubProfile subProfile
               : ((SubProfileCapabilityConstraints) constraints).getSubProfiles()) {
            for (CapabilityInstance capability : subProfile.getCapability()) {
               if (!namespaces.contains(capability.getId().getNamespace())) {
                  continue;
               }
               for (ConstraintInstance constraint : capability.getConstraint()) {
                  for (PropertyInstance property : constraint.getPropertyInstance()) {
                     content.append(capability.getId().getNamespace()).append('.')
                           .append(capability.getId().getId()).append('.')
                           .append(property.getId()).append('=').append(property.getValue())
                           .append('\n');
                  }
               }
            }
         }
      }
      return content.length() == 0 ? null : content.toString();
   }

   /**
    * For each datastore of the query, the rules its storage container does not satisfy. A rule
    * is satisfied when a resource profile of the container (see queryCapabilityProfileForResource)
    * has its capability (same namespace and id) with each of its properties at the same value, or
    * at one of the values of a discrete set rule.
    */
   public MatchingContainerInfo[] queryMatchingContainer(QueryMatchingContainerSpec spec) {
      List<MatchingContainerInfo> result = new ArrayList<>();
      spec.getDatastoreToContainer().forEach((datastore, containerId) -> {
         List<CapabilityInstance> offered = new ArrayList<>();
         for (CapabilityBasedProfile profile : queryCapabilityProfileForResource(
               new String[] { containerId })[0].getCapabilityProfile()) {
            for (SubProfileCapabilityConstraints.SubProfile subProfile
                  : ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles()) {
               offered.addAll(Arrays.asList(subProfile.getCapability()));
            }
         }
         List<CapabilityInstance> unsatisfied = new ArrayList<>();
         for (CapabilityInstance rule : spec.getCapabilities()) {
            if (offered.stream().noneMatch(capability -> satisfies(capability, rule))) {
               unsatisfied.add(rule);
            }
         }
         result.add(new MatchingContainerInfo(datastore, containerId,
               unsatisfied.toArray(new CapabilityInstance[0])));
      });
      return result.toArray(new MatchingContainerInfo[0]);
   }

   /**
    * The replication group of each object on the storage container, from the
    * "replicationGroup.<entity>" lines of the provider of the container (see SmsStandIn); an
    * object without one has none.
    */
   public QueryVasaPolicyResult[] queryPolicy(String containerId, ServerObjectSpec[] objects) {
      Map<String, String> groups = new HashMap<>();
      for (String providerId : _sms.getInventoryProviders()) {
         try {
            if (_sms.getAttributes(providerId).containsKey("storage." + containerId)) {
               groups = _sms.getAttributes(providerId, "replicationGroup.");
            }
         } catch (ProviderNotFoundException e) {
            // not registered: not asked
         }
      }
      List<QueryVasaPolicyResult> result = new ArrayList<>();
      for (ServerObjectSpec object : objects) {
         String group = groups.get(object.getServerObject().getKey().replace(':', '.'));
         result.add(new QueryVasaPolicyResult(object.getServerObject(),
               group == null ? null : SmsStandIn.replicationGroupId(group), null));
      }
      return result.toArray(new QueryVasaPolicyResult[0]);
   }

   /**
    * The vSAN compliance of the storage objects of the subjects, from the VC stand-in inventory
    * (object type "vsanobject", by uuid): compliance=<status> (unknown when absent),
    * profile=<profile id of the policy vSAN applied>; an object the inventory does not hold has a
    * NotFound cause.
    */
   public ComplianceResult[] queryComplianceResult(String containerId,
         ComplianceSubject[] subjects, boolean skipRecompute) {
      List<ComplianceResult> result = new ArrayList<>();
      for (ComplianceSubject subject : subjects) {
         for (String objectId : subject.getObjectId()) {
            Map<String, String> object = VcStandIn.get().getObject("vsanobject", objectId);
            EntityComplianceResult compliance = new EntityComplianceResult();
            compliance.setEntity(new ServerObjectRef(
                  ServerObjectRef.ObjectType.vsanObjectId.name(), objectId, null));
            compliance.setContainerId(new EntityComplianceResult.ContainerId(containerId));
            compliance.setCheckTime(Calendar.getInstance());
            if (object == null) {
               compliance.setComplianceStatus(ComplianceResult.ComplianceStatus.unknown.name());
               compliance.setErrorCause(new Exception[] { new NotFound(objectId) });
            } else {
               compliance.setComplianceStatus(object.getOrDefault("compliance",
                     ComplianceResult.ComplianceStatus.unknown.name()));
               compliance.setProfile(object.containsKey("profile")
                     ? new ProfileId(object.get("profile")) : null);
            }
            result.add(compliance);
         }
      }
      return result.toArray(new ComplianceResult[0]);
   }

   /** Space statistics of storage containers are not served by the stand-in yet. */
   public DatastoreSpaceStatistics[] spaceStatsForStorageContainer(String containerId,
         String[] capabilityProfileIds) {
      throw new UnsupportedOperationException(
            "spaceStatsForStorageContainer: not in the SMS stand-in");
   }

   /**
    * The resource profile "profile.<profileId>=<capabilityId>:<value>,..." of the provider: one
    * rule set, each capability in the namespace of the schema that lists it.
    */
   private CapabilityBasedProfile resourceProfile(String providerId, String profileId)
         throws ProviderNotFoundException {
      Map<String, String> schemas = _sms.getAttributes(providerId, "schema.");
      List<CapabilityInstance> capabilities = new ArrayList<>();
      for (String rule : VcStandIn.list(_sms.getAttributes(providerId).get("profile." + profileId))) {
         String id = rule.substring(0, rule.indexOf(':'));
         String value = rule.substring(rule.indexOf(':') + 1);
         String namespace = schemas.entrySet().stream()
               .filter(schema -> VcStandIn.list(schema.getValue()).contains(id))
               .map(Map.Entry::getKey).findFirst().orElse(providerId);
         capabilities.add(new CapabilityInstance(new CapabilityMetadata.UniqueId(namespace, id),
               new ConstraintInstance[] {
                     new ConstraintInstance(new PropertyInstance[] { new PropertyInstance(id, value) }) }));
      }
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(new ProfileId(profileId));
      profile.setName(profileId);
      profile.setDescription(profileId);
      profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.name());
      profile.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE.name()));
      profile.setConstraints(new SubProfileCapabilityConstraints(
            new SubProfileCapabilityConstraints.SubProfile[] {
                  new SubProfileCapabilityConstraints.SubProfile(profileId,
                        capabilities.toArray(new CapabilityInstance[0])) }));
      return profile;
   }

   private static boolean satisfies(CapabilityInstance offered, CapabilityInstance rule) {
      if (!offered.getId().equals(rule.getId())) {
         return false;
      }
      for (ConstraintInstance constraint : rule.getConstraint()) {
         for (PropertyInstance property : constraint.getPropertyInstance()) {
            Object value = property.getValue();
            List<Object> accepted = value instanceof DiscreteSet
                  ? Arrays.asList(((DiscreteSet) value).getValues()) : Arrays.asList(value);
            boolean found = false;
            for (ConstraintInstance offeredConstraint : offered.getConstraint()) {
               for (PropertyInstance offeredProperty : offeredConstraint.getPropertyInstance()) {
                  found |= offeredProperty.getId().equals(property.getId()) && accepted.stream()
                        .anyMatch(v -> String.valueOf(v).equals(String.valueOf(offeredProperty.getValue())));
               }
            }
            if (!found) {
               return false;
            }
         }
      }
      return true;
   }

   private static ExtendedElementDescription description(String text) {
      return new ExtendedElementDescription(text, text, text, "", null);
   }
}
