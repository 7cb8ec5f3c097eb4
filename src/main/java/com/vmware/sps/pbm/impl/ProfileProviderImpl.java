package com.vmware.sps.pbm.impl;

import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.util.PolicyService;
import com.vmware.pbm.util.SubProfileOwnerData;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * The SPBM profile provider. A capability based profile may be the default profile of a datastore
 * when one of its rule sets has storage rules only of the namespaces that serve the datastore
 * (those of its storage ids); a profile without storage rules (tags, data services, IO filters)
 * may be the default of any datastore.
 * As the policy service it tells the owner and line of service of rules and runs the
 * pre-provisioning rules it is given on a provisioning request.
 */
public class ProfileProviderImpl implements ProfileProvider, PolicyService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ProfileProviderImpl.class);

   /**
    * Built once in the constructor, with the WSDL name of ProfileProvider as its type. _getRef
    * returns this same instance.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   private final VcQuery _vcQuery;
   private final PolicyDataCache _policyDataCache;
   private static final String QS_SUBSYSTEM = "profile";
   private static final String REPLICATION =
         LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString();
   /**
    * Set after construction. Profile and blob reads need both the profile manager and the storage
    * service set first.
    */
   private ProfileManager _profileManager;
   private StorageService _storageService;
   /**
    * Empty by default, so pre-provisioning validation runs no rules until validators are set.
    */
   private List<PreProvisionValidator> _validators = new ArrayList<>();

   public ProfileProviderImpl(VcQuery vcQuery, PolicyDataCache policyDataCache) {
      _vcQuery = vcQuery;
      _policyDataCache = policyDataCache;
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ProfileProvider.class)
            .getWsdlName());
      _moRef.setValue("SPBM ProfileProvider");
   }

   public void setProfileManager(ProfileManager profileManager) {
      _profileManager = profileManager;
   }

   public void setStorageService(StorageService storageService) {
      _storageService = storageService;
   }

   public void setValidators(List<PreProvisionValidator> validators) {
      _validators = validators;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * The stored content of the profile; a profile that does not exist fails the result.
    */
   @Override
   public void fetchContentForHub(ProfileId profileId, PlacementHub hub, Future<Profile> result) {
      // Every failure, a missing profile included, goes to the future rather than being thrown.
      try {
         result.set(retrieveContent(profileId));
      } catch (Exception e) {
         _logger.error("Fetching content of profile {} for hub {} failed", profileId, hub, e);
         result.setException(e);
      }
   }

   /**
    * The policy blob the storage service makes of the capability based profile; null for other
    * profiles.
    */
   @Override
   public void fetchContentAsString(ProfileId profileId, PlacementHub hub,
         ReplicationSpec replicationSpec, KeyValue[] profileParams, Future<String> result) {
      try {
         Profile profile = retrieveContent(profileId);
         // The storage service is called only for capability based profiles.
         result.set(profile instanceof CapabilityBasedProfile ? _storageService.fetchContent(
               (CapabilityBasedProfile) profile, replicationSpec, profileParams) : null);
      } catch (Exception e) {
         _logger.error("Fetching the blob of profile {} for hub {} failed", profileId, hub, e);
         result.setException(e);
      }
   }

   /**
    * One feed publishes the profiles of this provider.
    */
   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> result) {
      result.set(new String[] { QsUtils.buildQueryServiceId(QS_SUBSYSTEM, null) });
   }

   private Profile retrieveContent(ProfileId profileId) throws Exception {
      // Blocks until the profile manager answers. One id goes in and the first element comes out;
      // a null or empty answer throws here, and callers pass that on as a failed result.
      BlockingFuture<Profile[]> profiles = new BlockingFuture<>();
      _profileManager.retrieveContent(new ProfileId[] { profileId }, profiles);
      return profiles.get()[0];
   }

   /**
    * Fails with an InvalidArgument naming the first hub the profile cannot be the default of.
    */
   @Override
   public void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs,
         Future<Void> result) {
      try {
         // Stops at the first hub that does not fit; later hubs are not checked. An empty hub
         // array succeeds.
         for (PlacementHub hub : hubs) {
            if (!isApplicable(profile, hub)) {
               throw ExceptionUtil.createInvalidArgumentException(String.format(
                     "Profile %s cannot be the default profile of hub %s: its storage rules are"
                     + " not served by the datastore.", profile.getProfileId().getUniqueId(),
                     hub.getHubId()), "profile");
            }
         }
         result.set();
      } catch (Exception e) {
         _logger.error("Default profile validation failed", e);
         result.setException(e);
      }
   }

   /**
    * The capability based profiles among the given ones that may be the default of every hub.
    */
   @Override
   public void searchApplicableDefaultProfile(Profile[] profiles, PlacementHubInfo[] hubs,
         Future<Profile[]> result) {
      try {
         List<Profile> applicable = new ArrayList<>();
         // Profiles that are not capability based are never offered. With no hubs, every
         // capability based profile qualifies.
         for (Profile profile : profiles) {
            if (profile instanceof CapabilityBasedProfile
                  && isApplicableToAll((CapabilityBasedProfile) profile, hubs)) {
               applicable.add(profile);
            }
         }
         result.set(applicable.toArray(new Profile[applicable.size()]));
      } catch (Exception e) {
         _logger.error("Search of applicable default profiles failed", e);
         result.setException(e);
      }
   }

   /**
    * The provider owning the storage rules of the sub profile, when a single one does, and their
    * namespace, when they have a single one; both null without storage rules.
    *
    * @throws InvalidArgument when a rule's namespace is not registered or no provider owns all
    *            the rules
    */
   @Override
   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
         SubProfileCapabilityConstraints.SubProfile subProfile) throws InvalidArgument {
      // Namespaces are collected as given, without lowering case, so each distinct one is looked
      // up and intersected once.
      Set<String> namespaces = new HashSet<>();
      Set<String> owners = null;
      for (CapabilityInstance capability : subProfile.getCapability() == null
            ? new CapabilityInstance[0] : subProfile.getCapability()) {
         String namespace = capability.getId().getNamespace();
         // Rules of non-storage namespaces (tags, data services, IO filters, common, disk
         // provisioning) and repeated namespaces are skipped.
         if (!isStorageNamespace(namespace) || !namespaces.add(namespace)) {
            continue;
         }
         SchemaNamespaceInfo info = _policyDataCache.fetchNamespaceInfoOrNull(namespace);
         if (info == null) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "Capability namespace " + namespace + " is not registered", "subProfile");
         }
         // A null owners set means no storage rule has been seen yet. Afterwards it holds the
         // providers owning every namespace so far. For {P1, P2} then {P2, P3} it holds {P2}; for
         // {P1} then {P2} it is empty and the call fails.
         if (owners == null) {
            owners = new HashSet<>(info.getOwnerIds());
         } else {
            owners.retainAll(info.getOwnerIds());
         }
      }
      if (owners != null && owners.isEmpty()) {
         throw ExceptionUtil.createInvalidArgumentException("The rules of sub profile "
               + subProfile.getName() + " belong to different providers", "subProfile");
      }
      // An owner is returned only when exactly one provider remains, and a namespace only when
      // there is exactly one distinct one. Several shared owners give a null owner without
      // failing.
      return new SubProfileOwnerData(
            owners != null && owners.size() == 1 ? owners.iterator().next() : null,
            namespaces.size() == 1 ? namespaces.iterator().next() : null);
   }

   /**
    * Whether the capability is of an IO filter (VAIO) data service namespace.
    */
   @Override
   public boolean isVaioCapability(CapabilityInstance capInstance) {
      return isVaioNamespace(capInstance.getId().getNamespace());
   }

   private boolean isVaioNamespace(String namespace) {
      SchemaNamespaceInfo info = _policyDataCache.fetchNamespaceInfoOrNull(namespace);
      // The registered namespace type decides. An unregistered namespace falls back to the name
      // check.
      return info != null
            ? SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
                  .equals(info.getNamespaceType())
                  || SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE
                        .equals(info.getNamespaceType())
            : Namespace.isIOFilterNamespace(namespace);
   }

   /**
    * The line of service the provider of the schema namespace registered; null when unknown.
    */
   @Override
   public String getLineOfService(String schemaNamespace) {
      SchemaNamespaceInfo info = _policyDataCache.fetchNamespaceInfoOrNull(schemaNamespace);
      return info == null ? null : info.getLineOfService();
   }

   /**
    * Puts in the context the profiles of the defined specs (when not there yet) and, for each
    * association with a hub, the rule set of its profile that replicates (a rule of a replication
    * line of service, or a replication policy component) and that the hub serves, under
    * "profileId#hubId"; then runs each rule that wants to validate the context, in order.
    *
    * @throws ValidationException from the first rule that fails
    */
   @Override
   public void preProvisionValidate(ValidationContext context)
         throws ValidationException, InvalidArgument {
      Map<String, com.vmware.spbm.domain.policy.Profile> profiles = new HashMap<>();
      // Each profile id is read once per request, however many associations use it.
      try {
         for (PolicyAssociation association
               : context.getEntityAssociations().getPolicyAssociations()) {
            if (!(association.getPolicySpec() instanceof DefinedProfileSpec)) {
               continue;
            }
            String profileId = ((DefinedProfileSpec) association.getPolicySpec()).getProfileId();
            com.vmware.spbm.domain.policy.Profile profile = profiles.get(profileId);
            if (profile == null) {
               profile = com.vmware.spbm.domain.policy.Profile.convertToDomainProfile(
                     retrieveContent(new ProfileId(profileId)));
               profiles.put(profileId, profile);
            }
            // The profile is read even for associations without a hub, so it still lands in the
            // context map.
            if (association.getHub() == null) {
               continue;
            }
            Set<String> served = servedNamespaces(association.getHub());
            // Only the first rule set that replicates and is fully served by the hub is recorded.
            for (SubProfile subProfile : profile.getSubProfiles()) {
               if (isReplicating(subProfile) && served.containsAll(
                     storageNamespaces(subProfile))) {
                  context.addApplicableReplicationSubProfile(
                        ValidationContext.getProfileIdHubIdKey(association), subProfile);
                  break;
               }
            }
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new ValidationException("Cannot read the profiles of the request", e);
      }
      // A map already in the context is kept, and the profiles read here are then not stored.
      if (context.getProfileIdToDomainProfile() == null) {
         context.setProfileIdToDomainProfile(profiles);
      }
      // Validators run in list order, and the first one that throws stops the rest.
      for (PreProvisionValidator validator : _validators) {
         if (validator.shouldValidate(context)) {
            _logger.debug("Running pre-provisioning rule {}", validator.getClass().getSimpleName());
            validator.validate(context);
         }
      }
   }

   private boolean isReplicating(SubProfile subProfile) throws Exception {
      for (com.vmware.spbm.domain.policy.CapabilityInstance capability
            : subProfile.getCapabilityInstances()) {
         String namespace = capability.getNamespace().getValue();
         // The id of a data service rule names a component profile, so each such rule costs one
         // profile read.
         if (capability.hasDataServiceNamespace()) {
            Profile component = retrieveContent(new ProfileId(capability.getId()));
            if (component instanceof CapabilityBasedProfile && REPLICATION.equals(
                  ((CapabilityBasedProfile) component).getLineOfService())) {
               return true;
            }
         } else if (REPLICATION.equals(getLineOfService(namespace))) {
            return true;
         }
      }
      return false;
   }

   private Set<String> storageNamespaces(SubProfile subProfile) {
      Set<String> namespaces = new HashSet<>();
      for (com.vmware.spbm.domain.policy.CapabilityInstance capability
            : subProfile.getCapabilityInstances()) {
         String namespace = capability.getNamespace().getValue();
         if (isStorageNamespace(namespace)) {
            // Lower case, to match servedNamespaces.
            namespaces.add(namespace.toLowerCase(Locale.ROOT));
         }
      }
      return namespaces;
   }

   private boolean isApplicableToAll(CapabilityBasedProfile profile, PlacementHubInfo[] hubs) {
      for (PlacementHubInfo hub : hubs) {
         if (!isApplicable(profile, hub.getHub())) {
            return false;
         }
      }
      return true;
   }

   private boolean isApplicable(CapabilityBasedProfile profile, PlacementHub hub) {
      List<Set<String>> ruleSets = storageNamespacesPerRuleSet(profile);
      // A profile without storage rules fits any hub, and that hub is never queried.
      if (ruleSets.isEmpty()) {
         return true;
      }
      Set<String> served = servedNamespaces(hub);
      for (Set<String> ruleSet : ruleSets) {
         // One fully served rule set is enough. With rule sets {a, b} and {c}, a hub serving {c,
         // d} is accepted.
         if (served.containsAll(ruleSet)) {
            return true;
         }
      }
      _logger.debug("Hub {} is served by {}, profile {} asks for {}", hub.getHubId(), served,
            profile.getProfileId(), ruleSets);
      return false;
   }

   /**
    * The storage namespaces (lower case) of each rule set that has storage rules.
    */
   private List<Set<String>> storageNamespacesPerRuleSet(CapabilityBasedProfile profile) {
      List<Set<String>> ruleSets = new ArrayList<>();
      // Other constraint types give no storage rules, so such a profile fits every hub.
      if (!(profile.getConstraints() instanceof SubProfileCapabilityConstraints)) {
         return ruleSets;
      }
      SubProfileCapabilityConstraints.SubProfile[] subProfiles =
         ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles();
      for (SubProfileCapabilityConstraints.SubProfile subProfile
            : subProfiles == null ? new SubProfileCapabilityConstraints.SubProfile[0]
                  : subProfiles) {
         Set<String> namespaces = new HashSet<>();
         for (CapabilityInstance capability : subProfile.getCapability() == null
               ? new CapabilityInstance[0] : subProfile.getCapability()) {
            String namespace = capability.getId().getNamespace();
            if (isStorageNamespace(namespace)) {
               namespaces.add(namespace.toLowerCase(Locale.ROOT));
            }
         }
         // Rule sets without storage rules are dropped. A profile whose rule sets hold only tag or
         // data service rules therefore fits every hub.
         if (!namespaces.isEmpty()) {
            ruleSets.add(namespaces);
         }
      }
      return ruleSets;
   }

   private boolean isStorageNamespace(String namespace) {
      // A null namespace counts as not storage.
      return namespace != null && !Namespace.isTagNamespace(namespace)
            && !Namespace.isDataServiceNamespace(namespace)
            && !Namespace.isVMWCommonNamespace(namespace)
            && !isVaioNamespace(namespace)
            && !Namespace.isDiskProvisioningNamespace(namespace);
   }

   /**
    * The persistence namespaces (lower case) of the datastore's storage ids; PMem for a PMem
    * datastore.
    */
   private Set<String> servedNamespaces(PlacementHub hub) {
      ManagedObjectReference datastore = VcInventoryUtil.getMo(hub.getHubType(), hub.getHubId());
      Pair<String, List<String>> typeAndStorageIds = _vcQuery.getDsTypeAndStorageIds(datastore);
      Set<String> namespaces = new HashSet<>();
      // A PMem datastore serves the PMem namespace even when no storage id maps to it.
      if (DatastoreType.PMEM.is(typeAndStorageIds.getLeft())) {
         namespaces.add(Namespace.getPMemNamespace().toLowerCase(Locale.ROOT));
      }
      for (String storageId : typeAndStorageIds.getRight()) {
         String namespace = _policyDataCache.fetchPersistenceNamespace(storageId);
         // Storage ids without a known persistence namespace add nothing.
         if (namespace != null) {
            namespaces.add(namespace.toLowerCase(Locale.ROOT));
         }
      }
      return namespaces;
   }
}
