/*
 * Prepares policy associations for provisioning and checks them before provisioning of virtual
 * machines and disks. It reads replication group ids out of profile parameters, fills each
 * association with profile content fetched from the registered profile providers, and falls back
 * to the hub's default requirement profile for empty or default specs on object-storage
 * datastores. It also resolves the effective profile for a hub and spec, from which capability
 * properties are read. Pre-provision validation runs only when the targets or profiles call for
 * it, after the persisted associations of the VM's unchanged entities are merged in. Collaborators
 * come in through setters and must be set before the methods that use them, and every cache lives
 * only for one call.
 */
package com.vmware.pbm.prov.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.vmware.pbm.persistence.AssociationPersistenceManager;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.prov.PreProvisionService;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PolicyService;
import com.vmware.pbm.util.ProfileUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.impl.ProfileProviderImpl;
import com.vmware.vim.binding.impl.vim.vm.DefaultProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.EmptyProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.ProfileRawDataImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.DeviceGroupIdImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.FaultDomainIdImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationGroupIdImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationSpecImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.AssociatedPolicyCapabilities;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.EntityAssociations;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileRawData;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.exception.InvalidProfileException;
import com.vmware.vim.storage.common.exceptions.CommonRuntimeException;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.VmodlAssertions;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Wiring for the prov api.
 */
public class PreProvisionServiceImpl implements PreProvisionService {

   /**
    * Turns a provider's registry info into a remote proxy built from its location URI and managed
    * object reference. Any checked failure is rethrown unchecked as CommonRuntimeException so the
    * function can be used inside the stream in providerSupplier.
    */
   private static final Function<ProfileProviderInfo, ProfileProvider>
      infoToProvider = pInfo -> {
         try {
            // requireNonNull turns a null lookup result into a NullPointerException, which the
            // catch below wraps like any other retrieval failure.
            return Objects.requireNonNull(PBMUtils.retrieveManagedObject(
                  URI.create(pInfo.getLocation()), ProfileProvider.class,
                  pInfo.getProvider()));
         }
         catch (Exception ex) {
            throw CommonRuntimeException.fromEx(ex,
                  "Exception during fetching ProfileProviderImpl");
         }
      };

   private static final Logger _log = SPSLoggerFactory.getLogger(
         PreProvisionServiceImpl.class);

   /**
    * Collaborators injected through the setters below; no constructor sets them, so a method that
    * reaches an unset one fails with a NullPointerException.
    */
   private ProfileProviderRegistryService profProviderReg;
   private DefaultProfileService defaultProfileService;
   private PolicyService policyService;
   private VcQuery vcQuery;
   private PersistenceManager persistenceManager;
   private AssociationPersistenceManager associationPersistenceManager;
   private ReplicationManager replicationManager;
   private ProfileProcessor profileProcessor;

   /**
    * Joins the parts of a cache key built in blobKey; each part is followed by one separator,
    * including the last.
    */
   private static final String separator = "#";

   /**
    * A {@link Supplier} which checks the {@link ProfileProviderRegistryService}
    * for ProfileProviderInfo for {@link ProfileProviderImpl}
    */
   private final Supplier<Optional<ProfileProviderImpl>> providerSupplier =
      () -> profProviderReg.fetchProviderInfo()
         .stream()
         .map(infoToProvider)
         .filter(p -> p instanceof ProfileProviderImpl)
         .map(ProfileProviderImpl.class::cast)
         .findAny();

   /**
    * Mutates each qualifying DefinedProfileSpec in place, adding a ReplicationSpec built from its
    * faultDomainId and deviceGroupId parameters. Specs of other types, specs without parameters
    * and specs that already carry a replication spec are skipped. For example, parameters
    * faultDomainId=fd1 and deviceGroupId=dg1 yield a ReplicationGroupId of (fd1, dg1), which
    * fillPolicyBlobs later puts into its cache key and its provider request.
    */
   @Override
   public void extractParameterizedProfileContents(EntityAssociations entityAssociations) {

      PolicyAssociation[] policyAssociations = entityAssociations.getPolicyAssociations();

      for (PolicyAssociation policyAssoc : policyAssociations) {
         ProfileSpec spec = policyAssoc.getPolicySpec();

         // Empty and default specs carry no profile parameters, so there is nothing to extract
         // from them.
         if (!(spec instanceof DefinedProfileSpec)) {
            continue;
         }

         DefinedProfileSpec profileSpec = (DefinedProfileSpec) spec;
         if (ArrayUtils.isEmpty(profileSpec.getProfileParams())) {
            _log.trace("No ParameterizedProfile Provided.");
            continue;
         }

         // An explicitly given replication spec takes priority, and its parameters are then not
         // parsed.
         if (profileSpec.getReplicationSpec() != null) {
            _log.debug("ReplicationSpec already specified. Nothing to extract");
            continue;
         }

         String faultDomainId = null;
         String deviceGroupId = null;
         KeyValue[] profileParams = profileSpec.getProfileParams();
         // Keys are compared case-sensitively, and when a key repeats, its last value wins.
         for (KeyValue profileParam : profileParams) {
            if (profileParam.getKey().equals("faultDomainId")) {
               faultDomainId = profileParam.getValue();
               _log.debug("Extracted FaultDomainId: {}", faultDomainId);
            } else if (profileParam.getKey().equals("deviceGroupId")) {
               deviceGroupId = profileParam.getValue();
               _log.debug("Extracted DeviceGroupId: {}", deviceGroupId);
            } else {
               _log.warn("Ignoring unrecognized parameter {} passed.",
                  profileParam.getKey());
            }
         }

         // A replication group id needs both halves, so a spec that has only one of the two ids is
         // left without a replication spec.
         if (faultDomainId == null || deviceGroupId == null) {
            continue; // nothing to fill
         }

         ReplicationSpec replicationSpec = new ReplicationSpecImpl(
            new ReplicationGroupIdImpl(
               new FaultDomainIdImpl(faultDomainId),
               new DeviceGroupIdImpl(deviceGroupId)));
         // The caller's EntityAssociations sees the new spec because the object is changed in
         // place rather than copied.
         profileSpec.setReplicationSpec(replicationSpec);
         _log.info("ReplicationSpec created. PolicyAssociation: {} ", policyAssoc);
      }
   }

   /**
    * Each get() on the returned supplier queries the registry again and contacts every provider,
    * so no provider is cached between calls.
    */
   public Supplier<Optional<ProfileProviderImpl>> getProviderSupplier() {
      return providerSupplier;
   }

   public void setProfProviderReg(ProfileProviderRegistryService profProviderReg) {
      this.profProviderReg = profProviderReg;
   }

   public void setDefaultProfileService(
         DefaultProfileService defaultProfileService) {
      this.defaultProfileService = defaultProfileService;
   }

   public void setPolicyService(PolicyService policyService) {
      this.policyService = policyService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   public void setAssociationPersistenceManager(
      AssociationPersistenceManager associationPersistenceManager) {
      this.associationPersistenceManager = associationPersistenceManager;
   }

   public void setReplicationManager(ReplicationManager replicationManager) {
      this.replicationManager = replicationManager;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this.profileProcessor = profileProcessor;
   }

   /**
    * Fills ProfileRawData into every policy association, in order, and reports problems through
    * entityAssociations.setFault instead of throwing. A missing hub or any exception stops the
    * loop at that association. Associations already processed keep their filled data, and later
    * ones stay untouched. Empty and default specs are marked as the default policy and replaced,
    * per hub, either with an EmptyProfileSpec or with the hub's default requirement profile
    * content. Defined specs get their blob from the providers, unless their data is already set.
    */
   @Override
   public void fillPolicyBlobs(EntityAssociations entityAssociations) {
      PolicyAssociation[] policyAssocs = entityAssociations
            .getPolicyAssociations();
      if (policyAssocs == null || policyAssocs.length == 0) {
         _log.info("No policy associations to fill.");
         return;
      }

      // Read once per call and used as the extension key of every ProfileRawData created below.
      String spsExtKey = getSpsExtensionKey();

      // Placement hub id --> Default requirement profile.
      // For the use case of new VM creation and explicitly specify default
      // profile, while in the flow the hub is associated with a legacy
      // datastore.
      // This may happen a lot when same DRP is for multiple policy
      // associations, for example,multiple disks in one VM.
      // So we use this cache to avoid discovering Default profile and resolving
      // from SMS provider repeatedly for the same datastore.
      Map<String, DefinedProfileSpec> hubIdDrpCache = new HashMap<>(policyAssocs.length);

      // Cache for profileId,hubId,replicationSpec(deviceGroupId/faultDomainId)
      // combination to avoid multiple resolution calls to array for disks
      // attached to clones. Each disk would have been associated with a profile
      // which could be same as its parent. In that case, cache would help us
      // fetch the blob for a disk corresponding to its profileId,hubId combo
      // just once.
      Map<String, String> blobCache = new HashMap<>(policyAssocs.length);

      // Each iteration may replace the association's spec object, so callers must read specs back
      // from the associations after this method returns.
      for (PolicyAssociation policyAssoc : policyAssocs) {
         // Reset first, so that only empty or default specs leave this loop marked as the default
         // policy.
         policyAssoc.setDefaultPolicy(false);
         PlacementHub hub = policyAssoc.getHub();
         ProfileSpec profileSpec = policyAssoc.getPolicySpec();
         _log.info("Fill policy blob for profile: {} on hub: {}", profileSpec,
               hub);
         // Returning here leaves earlier associations already filled and later ones unprocessed,
         // with the fault describing only this association.
         if (hub == null) {
            InvalidArgument invalidArg = new InvalidArgument("hub");
            invalidArg.setMessage("No placement hub given in policy association");
            entityAssociations.setFault(invalidArg);
            return;
         }
         try {
            // Empty and default specs are treated alike: both resolve through the datastore type
            // of the hub.
            if ((profileSpec instanceof EmptyProfileSpec) || (profileSpec instanceof DefaultProfileSpec)) {
               policyAssoc.setDefaultPolicy(true);
               if (isLegacyOrVsanDDatastore(hub)) {
                  // For force provisioning to legacy or vsanD datastore, there is no blob
                  // filled and the policy spec not specified is filled with EmptyProfileSpec
                  policyAssoc.setPolicySpec(new EmptyProfileSpecImpl());
                  _log.info("Filled empty profile spec for legacy/vsanD datastore: {}",
                        hub.getHubId());
               } else {
                  // If the target physical datastore is a SPBM aware physical
                  // datastore,
                  // we need to fill the policy content of default requirement
                  // profile.
                  String hubId = hub.getHubId();
                  // On a cache miss, the hub's default requirement profile is resolved and its
                  // content fetched once. Later associations on the same hub id reuse the cached
                  // spec.
                  if (!hubIdDrpCache.containsKey(hubId)) {
                     // Try to query and fill content of default requirement
                     // profile.
                     ProfileId drpProfileId = getDefaultRequirementProfile(hub);
                     // getDefaultRequirementProfile returns null when the service found no profile
                     // for the hub.
                     if (drpProfileId == null
                           || drpProfileId.getUniqueId() == null) {
                        String msg = "Could not fetch default requirement profile for hub: "
                              + hubId;
                        // This RuntimeException is caught below and turned into the container's
                        // fault, like any other failure.
                        throw new RuntimeException(msg);
                     }
                     // We always send the placement hub id for fetching the
                     // blob for default requirement profile. This ensures that
                     // if DRP is dataservice specific, then the appropriate
                     // dataservice specific blob is filled. In case, DRP is
                     // same across dataservices, having hub information does
                     // not cause the problem of incorrect blob being filled.
                     String drpBlob = retrieveContentAsString(drpProfileId,
                           hub, null, null);
                     // The DRP blob is wrapped under the extension key so that it has the same
                     // form as the blobs filled for defined specs.
                     ProfileRawData drpRawData =
                           new ProfileRawDataImpl(spsExtKey,
                                 drpBlob);
                     DefinedProfileSpec drpSpec = new DefinedProfileSpecImpl();
                     drpSpec.setProfileId(drpProfileId.getUniqueId());
                     drpSpec.setProfileData(drpRawData);
                     hubIdDrpCache.put(hubId, drpSpec);
                  }
                  // The same DefinedProfileSpec instance is set on every association for this hub,
                  // so a change to one of them is seen by all.
                  DefinedProfileSpec drpSpec = hubIdDrpCache.get(hubId);
                  policyAssoc.setPolicySpec(drpSpec);
                  _log.info("Filled drp blob for hub {}: {}", hub.getHubId(),
                        drpSpec.getProfileData().getObjectData());
               }
            } else if (profileSpec instanceof DefinedProfileSpec) {
               // fill content of all other pre defined profiles
               DefinedProfileSpec definedSpec = (DefinedProfileSpec) profileSpec;
               ProfileRawData existingRawData =
                     definedSpec.getProfileData();
               // Data that was already supplied is kept as it stands, and no provider is contacted
               // for this association.
               if (existingRawData != null) {
                  // Content already resolved, leave it there.
                  _log.info("Ignoring given ProfileId {} for {}",
                        definedSpec.getProfileId(), policyAssoc.getEntity());
               } else {
                  ProfileId profileId =
                        new ProfileId(definedSpec.getProfileId());
                  // Send the replication and profile parameter details for
                  // parameterized profile hub resolution
                  ReplicationSpec replSpec = definedSpec.getReplicationSpec();
                  KeyValue[] profileParams =
                     definedSpec.getProfileParams();
                  // The key combines profile, hub, replication group and sorted parameters. The
                  // same profile on the same hub but in another device group therefore gets a
                  // separate fetch. For example, p1 on ds-1 with groups fd/dg1 and fd/dg2 makes
                  // two keys.
                  String blobKey = blobKey(profileId.getUniqueId(), hub.getHubId(),
                     replSpec, profileParams);
                  String blob = blobCache.get(blobKey);
                  // containsKey is used rather than a null check so that a null blob, meaning no
                  // provider returned content, is cached too and not fetched again.
                  if (!blobCache.containsKey(blobKey)) {
                     blob = retrieveContentAsString(profileId, hub, replSpec, profileParams);
                     blobCache.put(blobKey, blob);
                     _log.trace("Caching DefinedProfile against key {}", blobKey);
                  } else {
                     _log.trace("Using cached DefinedProfile against key {}", blobKey);
                  }
                  // The blob may be null here, when no provider had content; the raw data is still
                  // set.
                  ProfileRawData rawData =
                        new ProfileRawDataImpl(spsExtKey, blob);
                  definedSpec.setProfileData(rawData);
                  _log.info("Filled blob for hub {}: {}", hub.getHubId(), blob);
                  // The provisioning type is derived from the blob only when this feature flag is
                  // on. A null result leaves the association's existing provisioning type
                  // unchanged.
                  if (Features.isEnabled("SPBM_DISK_PROV_VIA_POLICY")) {
                     String provisioningType = getProvisioningTypeForHubFromBlob(hub, blob);
                     if (provisioningType != null) {
                        policyAssoc.setProvisioningType(provisioningType);
                        _log.debug("[fillPolicyBlobs] Set provisioning type as {}", provisioningType);
                     }
                  }
               }
            }
         } catch (Exception e) {
            _log.error("Error when filling policy blobs: {}", e);
            // Any failure, including the RuntimeException for a missing DRP, is converted into a
            // MethodFault on the container, and processing stops.
            entityAssociations.setFault(ExceptionUtil.convertException(e, MethodFault.class));
            return;
         }
      }
   }

   /**
    * Returns null when the datastore type is unknown or is object storage. For any other type, the
    * blob is parsed, with a flag telling PBMUtils whether the datastore is vsanD.
    */
   private String getProvisioningTypeForHubFromBlob(PlacementHub hub, String blob) {
      // A null hub id throws a NullPointerException, which fillPolicyBlobs catches and reports as
      // a fault.
      String hubId = Preconditions.checkNotNull(hub.getHubId());
      String dsType = vcQuery.getDatastoreType(hubId);
      if (dsType == null) {
         _log.warn("Not able to determine datastore type for {}", hubId);
         return null;
       }
       if (!DatastoreType.isObjectStorage(dsType)) { // If datastore is not object store, then get provisioning type from policy
          boolean isVsanD = DatastoreType.VSAND.is(dsType);
          _log.debug("Determined that datastore {} is {}vsanD", hubId, isVsanD ? "" : "not ");
          return PBMUtils.getProvisioningTypeFromBlob(blob, isVsanD);
       } else {
          return null;
       }
  }

   /**
    * Prepare cache for profileId,hubId,replicationSpec(deviceGroupId/faultDomainId) combination
    * @param profileId
    * @param hubId
    * @param replSpec
    *           - replication spec - contains faultDomainId/deviceGroupId
    * @param profileParams
    * @return blobKey
    */
   private String blobKey(String profileId, String hubId,
      ReplicationSpec replSpec, KeyValue[] profileParams) {
      // Null parts are omitted. As a trace, profile p1, hub ds-1, fault domain fd, device group dg
      // and parameters b=2, a=1 give "p1#ds-1#fd#dg#a=1#b=2#".
      StringBuilder blobKey = new StringBuilder();
      if (profileId != null) {
         blobKey.append(profileId).append(separator);
      }
      if (hubId != null) {
         blobKey.append(hubId).append(separator);
      }
      if (replSpec != null && replSpec.getReplicationGroupId() != null) {
         ReplicationGroupId grpId = replSpec.getReplicationGroupId();
         if (grpId.getFaultDomainId() != null) {
            blobKey.append(grpId.getFaultDomainId().getId())
               .append(separator);
         }
         if (grpId.getDeviceGroupId() != null) {
            blobKey.append(grpId.getDeviceGroupId().getId())
               .append(separator);
         }
      }
      if (ArrayUtils.isNotEmpty(profileParams)) {
         // The TreeMap sorts parameters by key, so the same parameters given in another order map
         // to the same key. A repeated key keeps its last value.
         Map<String, String> profileParamMap = new TreeMap<>();
         for (KeyValue profileParam : profileParams) {
            profileParamMap.put(profileParam.getKey(), profileParam.getValue());
         }
         for (Map.Entry<String, String> entry : profileParamMap.entrySet()) {
            blobKey.append(String.format("%s=%s", entry.getKey(), entry.getValue()))
               .append(separator);
         }
      }
      return blobKey.toString();
   }

   /**
    * Works out which profile id applies and then loads that profile from the ProfileProviderImpl
    * provider. Empty and default specs resolve to the hub's default requirement profile, and they
    * are rejected for legacy or vsanD datastores. Defined specs use their own profile id. Any
    * other spec type leaves the id null, which ends in InvalidProfileException.
    */
   @Override
   public Profile getEffectiveTargetProfile(PlacementHub hub, ProfileSpec spec)
         throws InvalidProfileException {
      _log.debug("[getEffectiveTargetProfile] profileSpec: {} on hub: {}", spec, hub);

      // A null spec is rejected here, outside the try below, so this failure is not rewrapped into
      // InvalidProfileException.
      VmodlAssertions.assertNotNull(spec, "spec");
      ProfileId targetHubEffectiveProfileId = null;

      if ((spec instanceof EmptyProfileSpec) || (spec instanceof DefaultProfileSpec)) {
         try {
            // verifying non-null values before resolving default requirement profile
            VmodlAssertions.assertNotNull(hub, "hub");
            VmodlAssertions.assertNotNull(hub.getHubId(), "hubId");
            // Legacy and vsanD datastores have no default requirement profile to resolve, so the
            // request is refused.
            if (isLegacyOrVsanDDatastore(hub)) {
               throw InvalidProfileException.from(
                     "Unable to get effective target profile as the target datastore %s "
                           + "is legacy/vsanD " + "type and policy spec passed is of %s",
                     hub.hubId, spec.getClass().getSimpleName());
            }
            targetHubEffectiveProfileId = getDefaultRequirementProfile(hub);
         } catch (InvalidArgument | PBMFault e) {
            throw InvalidProfileException.fromEx(e,
                  "Unable to get effective target profile as either hub passed"
                        + " might be null or default profile could not"
                        + " be determined for hub:%s for the policy spec is %s",
                  (hub == null) ? null : hub.getHubId(), spec.getClass().getSimpleName());
         }
      } else if (spec instanceof DefinedProfileSpec) {
         // fetch content of all other pre defined profiles
         DefinedProfileSpec definedSpec = (DefinedProfileSpec) spec;
         // A defined spec with no profile id gives a ProfileId whose unique id is null, which the
         // check below rejects.
         targetHubEffectiveProfileId = new ProfileId(definedSpec.getProfileId());
      }
      if (targetHubEffectiveProfileId == null
            || targetHubEffectiveProfileId.getUniqueId() == null) {
         throw InvalidProfileException.from(
               "Unable to get effective target profile using hub:%s and policy spec passed %s",
               (hub == null) ? null : hub.getHubId(), spec.getClass().getSimpleName());
      }

      _log.debug("[getEffectiveTargetProfile] profileId inferred: {} for the hub: {}",
            targetHubEffectiveProfileId, hub);

      return getProfileFromProvider(targetHubEffectiveProfileId, hub);
   }

   /**
    * Fills the capability properties result for each of the given finders
    * from the effective target profile of its hub and policy spec.
    *
    * @param capabilityFinders
    * @param profileProcessor
    * @return the given finders with their results filled
    */
   @Override
   public AssociatedPolicyCapabilities[] findAssociatedPolicyCapabilities(
      AssociatedPolicyCapabilities[] capabilityFinders, ProfileProcessor profileProcessor) {
      _log.debug("[findAssociatedPolicyCapabilities] for an array size = {}",
         ArrayUtils.getLength(capabilityFinders));
      for (AssociatedPolicyCapabilities capabilityFinder : capabilityFinders) {
         // The processor passed in as the parameter is used here; the injected profileProcessor
         // field is not. A failure for one finder is recorded on that finder only, and the loop
         // goes on to the others.
         getAssociatedPolicyCapabilities(capabilityFinder, profileProcessor);
      }
      return capabilityFinders;
   }

   /**
    * Get the profile content from the provider for the given hub.
    *
    * @param profileId
    * @param hub
    * @return Profile
    * @throws InvalidProfileException
    */
   private Profile getProfileFromProvider(ProfileId profileId, PlacementHub hub)
         throws InvalidProfileException {
      // Only the ProfileProviderImpl provider found in the registry is consulted; other providers
      // are never asked for this content.
      try {
         _log.trace("[getProfileFromProvider] Checking profile content only from "
                     + ProfileProviderImpl.class.getSimpleName()
                     + " for {}, hub {}",
               profileId, hub);
         // The supplier queries the registry again on each call. If no ProfileProviderImpl is
         // registered, this check fails and the catch below rewraps the failure.
         ProfileProvider profileProviderImpl = Assertions.checkNotNull(providerSupplier.get().orElse(null),
               "profileProviderImpl");
         Assertions.checkNotNull(profileId, "profileId");
         String uid = Assertions.checkNotNull(profileId.getUniqueId(), "profileId.uniqueId");
         Future<com.vmware.vim.binding.pbm.profile.Profile> future =
               new ClientFutureImpl<>();
         // The provider completes the future, and the future.get() calls below wait for that
         // result. Calling get() a second time returns the same completed value.
         profileProviderImpl.fetchContentForHub(profileId, hub, future);
         // A null profile from the provider raises an IllegalStateException, which is rewrapped
         // below like every other failure.
         Preconditions.checkState(future.get() != null,
               "Null profile obtained for %s", uid);
         _log.debug("[getProfileFromProvider] obtained the profile for id :{}", uid);
         return Profile.convertToDomainProfile(future.get());
      } catch (Exception e) {
         // Every failure, including the null checks above, surfaces as an InvalidProfileException
         // that names the profile and the hub.
         InvalidProfileException ex = InvalidProfileException.fromEx(e,
               "Unable to get Profile (%s) for hub %s", profileId, hub);
         _log.error("{}", ex);
         throw ex;
      }

   }

   /**
    * Fills the finder from its effective target profile. For InvalidProfileException or
    * IllegalArgumentException, the finder instead gets a result carrying the failure converted to
    * a PBMFault. Any other exception propagates out of findAssociatedPolicyCapabilities and aborts
    * the remaining finders.
    */
   private AssociatedPolicyCapabilities
                   getAssociatedPolicyCapabilities(final AssociatedPolicyCapabilities capabilityFindData,
                                                   ProfileProcessor profileProcessor) {
      try {
         final Profile profile = getEffectiveTargetProfile(capabilityFindData.getHub(),
               capabilityFindData.policySpec);
         return profile.findCapabilityProperties(capabilityFindData, profileProcessor);
      }
      catch (final InvalidProfileException |IllegalArgumentException e) {
         _log.error("[getAssociatedPolicyCapabilities] Error occured:", e);
         final AssociatedPolicyCapabilities.AssociatedPolicyCapabilitiesResult fail =
               new AssociatedPolicyCapabilities.AssociatedPolicyCapabilitiesResult();
         fail.setFault(ExceptionUtil.convertToFaultType(e, PBMFault.class));
         capabilityFindData.setResult(fail);
         return capabilityFindData;
      }
   }

   private String getSpsExtensionKey() {
      // The value is read from the Properties singleton on every call and is not cached here.
      return Properties.getInstance().getProperty("pbm.extensionKey");
   }


   /**
    * Determines if the datastore represented by the hub is legacy/vsanD.
    *
    * @param hub
    *           - the hub representing the legacy/vsanD datastore
    * @return true if the datastore is legacy/vsanD
    */
   private boolean isLegacyOrVsanDDatastore(PlacementHub hub) {
      // A null hub id throws a NullPointerException here, before vCenter is queried.
      String hubId = Preconditions.checkNotNull(hub.getHubId());
      _log.debug("Determining whether datastore {} is legacy", hubId);
      String dsType = vcQuery.getDatastoreType(hubId);
      // An unknown datastore type counts as not legacy, so fillPolicyBlobs then takes the default
      // requirement profile path for that hub.
      if (dsType == null) {
         _log.warn("Not able to determine datastore type for {}", hubId);
         return false;
      }
      // Every type that is not object storage counts here, including vsanD and plain legacy
      // datastores.
      boolean isLegacyOrVsanD = !DatastoreType.isObjectStorage(dsType);
      _log.debug("Determined that datastore {} is {}legacy/vsanD", hubId, isLegacyOrVsanD
            ? ""
            : "not ");
      return isLegacyOrVsanD;
   }

   /**
    * Asks every registered provider in turn, each through a freshly retrieved proxy, and returns
    * the first non-null content. It returns null when there are no providers or when all of them
    * return null. An exception from any provider propagates and ends the search early.
    */
   @Override
   public String retrieveContentAsString(ProfileId profileId,
         PlacementHub hub, ReplicationSpec replicationSpec,
         KeyValue[] profileParams) throws Exception {
      _log.debug("Get blob for: {}", profileId);

      List<ProfileProviderInfo> providers =
            profProviderReg.fetchProviderInfo();

      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider profProv =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                     ProfileProvider.class,
                     providerRef);
         Future<String> f = new ClientFutureImpl<>();
         profProv.fetchContentAsString(profileId, hub, replicationSpec,
               profileParams,f);
         // get() waits for the provider's asynchronous answer, so providers are queried one after
         // another, not in parallel.
         String res = f.get();
         _log.info("Got blob: {} for profile : {}", res, profileId);
         if (res != null) {
            return res;
         }
      }
      return null;
   }

   /**
    * The service maps profile ids to the hubs that use them. Only the key that the map's iterator
    * yields first is used, and a null or empty map gives null.
    */
   private ProfileId getDefaultRequirementProfile(PlacementHub hub)
      throws InvalidArgument, NonExistentHubs, PBMFault {
      final Map<String, List<PlacementHub>> result =
         defaultProfileService.queryDefaultRequirementProfiles(
            new PlacementHub[]{hub});
      _log.debug("[getDRP] got drp result of size {} for hub {}", ((result == null) ? 0
            : result.size()), hub.getHubId());
      return MapUtils.isEmpty(result) ? null : new ProfileId(result.keySet().iterator().next());
   }

   /**
    * Gathers the related entities and their target hubs, and decides whether validation is needed,
    * which also stores fetched profiles into the context. It then merges in the persisted
    * associations of unchanged entities and hands the result to PolicyService. Any failure before
    * that hand-off becomes a ValidationException. Failures from PolicyService itself propagate
    * unwrapped.
    */
   @Override
   public void preProvisionValidate(EntityAssociations entityAssociations)
         throws ValidationException, InvalidArgument {
      ValidationContext context = new ValidationContext();
      EntityAssociations vmAssocsCopy = null;
      try {
         List<ServerObjectRef> relatedEntities = fetchRelatedEntities(entityAssociations);
         Map<String, PlacementHub> targetHubs = fetchTargetHubs(entityAssociations,
               relatedEntities);
         // The skip decision comes after fetchRelatedEntities, so stale disk entries may already
         // have been deleted from the store even when no validation runs.
         if (!needsValidation(entityAssociations, targetHubs, context)) {
            _log.debug("Skipping preProvisionValidate.");
            return;
         }
         vmAssocsCopy = fillExistingPolicyAssociations(entityAssociations, relatedEntities,
               targetHubs);
      } catch (Exception e) {
         String msg = "Error when trying to run pre-provision validation";
         _log.warn(msg, e);
         throw new ValidationException(msg, e);
      }

      // Call PolicyService.preProvisionValidate() to run validation.
      _log.debug("Running validation with EntityAssociations: {}", vmAssocsCopy);
      context.setEntityAssociations(vmAssocsCopy);
      // The context now holds the merged associations and, when the vSAN checks were reached, the
      // profile-id-to-profile map set in needsValidation.
      policyService.preProvisionValidate(context);
   }

   /**
    * Returns the list of ServerObjectRefs to be included for validation. Disk
    * ServerObjectRefs are included only if they exist currently. If perchance a disk
    * ServerObjectRef exists in the persistence store but not in the VM's
    * configuration, a stale entry of such a disk is removed during processing.
    *
    * @param src
    *           - the {@link EntityAssociations set of EntityAssociations} to be validated
    * @return the list of {@link ServerObjectRef} to be considered for validation
    */
   private List<ServerObjectRef> fetchRelatedEntities(EntityAssociations src) {
      // For a reconfigure, the entity list comes from the live VM or the single disk, not from the
      // request. Any other operation, or an unexpected entity type, falls through to the entities
      // named by the policy associations.
      if (EntityAssociations.Operation.RECONFIGURE.name().equals(src.getOperation())) {
         ServerObjectRef sor = src.getEntity();
         if ((sor != null) && ServerObjectRef.ObjectType.virtualMachineAndDisks.name()
               .equals(sor.getObjectType())) {
            // The live disk list is read first, so the stale-entry cleanup below compares the
            // store against the current VM configuration.
            List<ServerObjectRef> vmAndDisks = fetchExistingEntitiesOfVm(sor);
            removeStaleDiskAssociations(sor, vmAndDisks);
            return vmAndDisks;

         } else if ((sor != null) && ServerObjectRef.ObjectType.virtualDiskUUID.name()
               .equals(sor.getObjectType())) {
            return Arrays.asList(sor);
         } else {
            _log.warn("Unexpected entity type encountered during a reconfigure operation: {}",
                  sor);
         }
      }
      return Arrays.stream(src.getPolicyAssociations())
            .map(pa -> pa.getEntity())
            .collect(Collectors.toList());
   }

   /**
    * Returns the list of ServerObjectRefs of the VM's virtual disks and its own entity.
    */
   private List<ServerObjectRef> fetchExistingEntitiesOfVm(ServerObjectRef vmSor) {
      // Disk keys are looked up by the VM moref value; a VM missing from the answer gives an empty
      // disk list. The VM's own reference is always appended after its disks.
      ManagedObjectReference vmMoref = ServerObjectRefUtils.convertServerObjectRefToMoref(
         vmSor);
      Map<String, List<String>> diskKeysForVms = vcQuery
            .getDiskKeysForVms(Arrays.asList(vmMoref));
      List<String> diskKeys = Optional
            .ofNullable(diskKeysForVms.get(vmMoref.getValue()))
            .orElse(Collections.emptyList());
      List<ServerObjectRef> allSors = diskKeys.stream()
            .map(key -> ServerObjectRefUtils.getServerObjectRef(vmMoref, key))
            .collect(Collectors.toList());
      allSors.add(ServerObjectRefUtils.getServerObjectRef(vmMoref));
      return allSors;
   }

   /**
    * Removes entries from the persistence store that contain disks which don't exist
    * in the virtual disks of the VM.
    */
   private void removeStaleDiskAssociations(ServerObjectRef vmSor,
      List<ServerObjectRef> validVmAndDisks) {
      // Each persisted disk entry whose entity is missing from the live list is collected and then
      // deleted in one batch call.
      List<VersionedObject<EntityAssociationData>> eaDataDisks =
            persistenceManager.getAssociationDataForDisks(vmSor);
      List<VersionedObject<? extends Serializable>> staleEaDataList = new ArrayList<>();
      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataDisks) {
         if (!ServerObjectRefUtils.contains(validVmAndDisks, eaDataVo.getValue().getEntity())) {
            staleEaDataList.add(eaDataVo);
         }
      }
      if (!staleEaDataList.isEmpty()) {
         _log.info("Removing stale disk entities from DB: {}", staleEaDataList);
         persistenceManager.delete(staleEaDataList);
      }
   }

   /**
    * Maps entity key to hub. Hubs given explicitly in the request win, and during a reconfigure
    * every other related entity gets the hub where it currently lives. When two associations name
    * the same entity key, the later one's hub is kept.
    */
   private Map<String, PlacementHub> fetchTargetHubs(EntityAssociations src,
         List<ServerObjectRef> relatedEntities) {
      PolicyAssociation[] policyAssocs = src.getPolicyAssociations();
      Map<String, PlacementHub> result = new HashMap<>();
      if (!ArrayUtils.isEmpty(policyAssocs)) {
         for (PolicyAssociation pa : policyAssocs) {
            if (pa.getHub() != null) {
               result.put(pa.getEntity().getKey(), pa.getHub());
            }
         }
      }

      if (EntityAssociations.Operation.RECONFIGURE.name().equals(src.getOperation()) &&
          !CollectionUtils.isEmpty(relatedEntities)) {
         for (ServerObjectRef sor : relatedEntities) {
            if (!result.containsKey(sor.getKey())) {
               // findCurrentPlacementHub throws when no datastore is found; preProvisionValidate
               // then reports that as a ValidationException.
               result.put(sor.getKey(), findCurrentPlacementHub(sor));
            }
         }
      }
      return result;
   }

   /**
    * Resolves the datastore through the VcQuery held by profileProcessor, not through the injected
    * vcQuery field. A VM uses its home datastore, and a virtualDiskId key is split into VM id and
    * disk key to find the disk's datastore. Any other object type leaves dsMoref null and ends in
    * the exception below.
    */
   private PlacementHub findCurrentPlacementHub(ServerObjectRef entity) {
      ManagedObjectReference dsMoref = null;
      String vmType = VcInventoryUtil.Type.VirtualMachine.name();
      VcQuery spsVcQuery = profileProcessor.getVcQuery();
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.name())) {
         ManagedObjectReference vm = new ManagedObjectReference(vmType, entity.getKey(),
               entity.getServerUuid());
         dsMoref = spsVcQuery.queryVmHomeDatastore(vm);
      } else if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.name())) {
         VmDiskPair vmVdiskPair = PBMUtils.parseVirtualDiskKey(entity.getKey());
         ManagedObjectReference vm = new ManagedObjectReference(vmType,
               vmVdiskPair.getVmId(), entity.getServerUuid());
         String diskKey = vmVdiskPair.getDiskKey();
         dsMoref = spsVcQuery.queryVmDiskDatastore(vm, diskKey);
      }

      if (dsMoref == null) {
         String msg = "Not able to find current placement hub of entity: " + entity;
         _log.error(msg);
         throw new RuntimeException(msg);
      }

      // The hub is built from the datastore moref's type and value.
      return new PlacementHub(dsMoref.getType(), dsMoref.getValue());
   }

   /**
    * Validation is skipped only when every resolved hub is vSAN, no defined spec has profile
    * parameters, and none of the referenced profiles has a vSAN host-local rule. The profile map
    * is stored into the context only when the last check is reached.
    */
   private boolean needsValidation(EntityAssociations entityAssociations,
         Map<String, PlacementHub> targetHubs, ValidationContext context)
         throws Exception {
      // No EA needs the validation of pre-provision if all possible
      // entities are VSAN datastore.
      Map<String, String> datastoreTypeMap = vcQuery
            .getDatastoreTypeMap(new ArrayList<>(targetHubs.values()));
      // An empty type map, such as when there are no target hubs, makes allOnVsan false, so
      // validation runs.
      boolean allOnVsan = !datastoreTypeMap.isEmpty()
            // All PlacementHubs should have been resolved
            && datastoreTypeMap.values()
            .stream()
            .allMatch(type -> DatastoreType.VSAN.is(type));
      if (!allOnVsan) {
         _log.info("Need validation since all entities are not VSAN datastore,");
         return true;
      }

      // Otherwise, we also need to validate if VSAN datastore associated
      // entities has customized parameterized profile
      Set<String> profileIds = new HashSet<>();
      boolean hasProfileParams = false;
      // The loop stops at the first spec with parameters; the profile ids gathered so far are not
      // needed then, because validation is required anyway.
      for (PolicyAssociation association :
         entityAssociations.getPolicyAssociations()) {
         ProfileSpec spec = association.getPolicySpec();
         if (spec instanceof DefinedProfileSpec) {
            DefinedProfileSpec profileSpec = (DefinedProfileSpec) spec;
            if (ArrayUtils.isNotEmpty(profileSpec.getProfileParams())) {
               hasProfileParams = true;
               break;
            }
            if (StringUtils.isNotEmpty(profileSpec.getProfileId())) {
               profileIds.add(profileSpec.getProfileId());
            }
         }
      }

      if (hasProfileParams) {
         _log.info(
               "Need validation since entities of VM {} which are on vSAN"
                     + " has profile parameters specified.",
               entityAssociations.getEntity());
         return true;
      }

      // Also, we need to validate if VSAN datastore associated entities
      // has HostAffinity tag/rule.
      boolean hasVsanHostAffinityRule = false;
      // The profiles are fetched once and kept in the context, so the validation that follows can
      // reuse them.
      Map<String, Profile> profileIdToProfile =
            profileProcessor.getProfileIdsToProfiles(profileIds);
      for (Map.Entry<String, Profile> entry : profileIdToProfile.entrySet()) {
         if (ProfileUtils.hasVsanHostLocalRule(entry.getValue())) {
            hasVsanHostAffinityRule = true;
            break;
         }
      }
      // The context is for validation,
      // set the ProfileIdToDomainProfile in the context.
      context.setProfileIdToDomainProfile(profileIdToProfile);

      // This is the last reason to validate. Returning false means all hubs are vSAN and no
      // parameters or host-local rules were found.
      if (hasVsanHostAffinityRule) {
         _log.info(
               "Need validation since entities of VM {} which are on vSAN"
                     + " has HostAffinity rule.",
               entityAssociations.getEntity());
         return true;
      }

      return false;
   }

   /**
    * Runs only for a reconfigure of a virtualMachineAndDisks entity. It returns src itself when
    * there is nothing to add. Otherwise it returns a copy holding the requested associations plus
    * one synthesized DefinedProfileSpec association for each unchanged entity that has persisted
    * data. The request object itself is never modified.
    */
   private EntityAssociations fillExistingPolicyAssociations(
           EntityAssociations src, List<ServerObjectRef> vmAndDisks, Map<String, PlacementHub> targetHubs)
         throws Exception {
      if(src.getOperation().compareTo(EntityAssociations.Operation.RECONFIGURE.name()) != 0) {
         // We need to do it only during VM reconfigure workflow
         _log.trace("Ignoring fillExistingPolicyAssociations for reconfigure operation");
         return src;
      }

      // A null entity does not return here and continues with the merge.
      if(Objects.nonNull(src.getEntity()) &&
              !ServerObjectRef.ObjectType.virtualMachineAndDisks.name().equals(src.getEntity().getObjectType())) {
         // We need to do it only for vm reconfigure workflow
         _log.trace("Ignoring fillExistingPolicyAssociations for non virtualMachineAndDisks type entity");
         return src;
      }

      PolicyAssociation[] policyAssocs = src.getPolicyAssociations();

      // Determine the set of entities that are NOT being reconfigured.
      // Their existing policy information is passed along for validation.
      List<ServerObjectRef> changingEntities = Arrays
            .stream(policyAssocs)
            .map(pa -> pa.getEntity())
            .collect(Collectors.toList());
      // Unchanged entities are the VM and disks found in vCenter that the request does not
      // mention.
      Collection<ServerObjectRef> unchangedEntities = ServerObjectRefUtils.diff(vmAndDisks,
            changingEntities);
      if (unchangedEntities.isEmpty()) {
         _log.debug("All known entities of VM are being reconfigured");
         return src;
      }

      // Copied into an ArrayList so the list is independent of the collection returned by the
      // persistence manager.
      List<EntityAssociationData> eaDataList = new ArrayList<>(
            persistenceManager.getEntityAssociationData(unchangedEntities));

      if (eaDataList.isEmpty()) {
         _log.debug("No profile association exists for {}", src.getEntity());
         return src;
      }

      // The copy starts without associations; they are set once the full list is built below.
      EntityAssociations copy =
         new EntityAssociations(src.operation, src.entity,
                                src.getEntityName(), null, src.fault);
      // Replication groups are queried in one batch for all unchanged entities. An entity without
      // a group maps to null, so its spec gets no replication spec.
      Map<String, ReplicationSpec> replSpecOfEntities = getReplicationSpecOfEntities(
         eaDataList);

      List<PolicyAssociation> allPolicyAssocs = new ArrayList<>();
      if (policyAssocs != null) {
         allPolicyAssocs.addAll(Arrays.asList(policyAssocs));
      }

      for (EntityAssociationData eaData : eaDataList) {
         String entityId = eaData.getEntity().getKey();
         ReplicationSpec replSpec = replSpecOfEntities.get(entityId);
         DefinedProfileSpec policySpec = new DefinedProfileSpecImpl();
         policySpec.setProfileId(eaData.getProfileId().getUniqueId());
         policySpec.setReplicationSpec(replSpec);

         // The default flag comes from the persisted data. The hub comes from targetHubs, which
         // during a reconfigure was filled for each related entity, including these unchanged
         // ones.
         PolicyAssociation pa = new PolicyAssociation(eaData.getEntity(),
               policySpec, eaData.isDefaulPolicy(), targetHubs.get(eaData.getEntity().getKey()), null);
         allPolicyAssocs.add(pa);
      }
      copy.setPolicyAssociations(Iterables.toArray(allPolicyAssocs, PolicyAssociation.class));
      return copy;
   }


   private Map<String, ReplicationSpec> getReplicationSpecOfEntities(
         List<EntityAssociationData> eaDataList) throws Exception {
      // One batched query covers every entity, and f.get() waits for the whole answer.
      Future<QueryReplicationGroupResult[]> f = new ClientFutureImpl<>();
      Map<String, ReplicationSpec> result = new HashMap<>();
      ServerObjectRef[] entities = eaDataList.stream().map(ea -> ea.getEntity())
            .toArray(ServerObjectRef[]::new);
      replicationManager.queryReplicationGroups(entities, f);
      for (QueryReplicationGroupResult r : f.get()) {
         // The first per-entity fault is thrown as is and discards the groups already collected.
         // preProvisionValidate turns it into a ValidationException.
         if (r.getFault() != null) {
            throw r.getFault();
         }
         if (r.getReplicationGroupId() != null) {
            ReplicationSpec replSpec = new ReplicationSpecImpl(r.getReplicationGroupId());
            String entityId = r.getObject().getKey();
            result.put(entityId, replSpec);
         }
      }
      _log.debug("Got replication groups: {}", result);
      return result;
   }

   /**
    * Fills in missing policy specs, but only for a virtualDiskUUID entity. Specs already present
    * are left untouched. A null spec becomes a DefaultProfileSpec for CREATE. For CLONE or MIGRATE
    * it copies the persisted association: a default spec, or a defined spec with the stored
    * profile id, and a default spec when no record exists. For any other operation the spec stays
    * null.
    */
   @Override
   public void processForDrp(EntityAssociations entityAssociations) {
      ServerObjectRef entity = entityAssociations.getEntity();
      if (entity == null) {
         return;
      }

      // DRP for Association is only processed for FCD
      if (!ServerObjectRef.ObjectType.virtualDiskUUID.toString().equals(entity.getObjectType())) {
         _log.trace("Skipping processForDrp for non FCD entity : {}", entity);
         return;
      }

      PolicyAssociation[] policyAssociations = entityAssociations.getPolicyAssociations();
      if (policyAssociations == null) {
         return;
      }

      String operation = entityAssociations.getOperation();
      for (PolicyAssociation policyAssociation : policyAssociations) {
         ProfileSpec policySpec = policyAssociation.getPolicySpec();
         if (policySpec == null) {
            if (EntityAssociations.Operation.CREATE.name().equals(operation)) {
               // For FCD create, use DefaultProfileSpec
               policySpec = new DefaultProfileSpecImpl();
            } else if (EntityAssociations.Operation.CLONE.name().equals(operation) || EntityAssociations.Operation.MIGRATE.name().equals(operation)) {
               // For FCD clone/migrate, infer association from the persistence manager
               ServerObjectRef fcdEntity = policyAssociation.getEntity();
               // The lookup uses each association's own entity, not the container's entity.
               VersionedObject<EntityAssociationData> associationDataVo =
                     associationPersistenceManager.getAssociationData(fcdEntity);

               if (associationDataVo != null) {
                  // For FCD that already exist, use the associated profile.
                  EntityAssociationData entityAssociationData = associationDataVo.getValue();
                  if (entityAssociationData.isDefaulPolicy()) {
                     // For default policy, we want to use the same DefaultProfileSpec
                     policySpec = new DefaultProfileSpecImpl();
                  } else {
                     policySpec = new DefinedProfileSpecImpl();
                     ((DefinedProfileSpecImpl)policySpec).
                           setProfileId(entityAssociationData.getProfileId().getUniqueId());
                  }
               } else {
                  // For FCD that do not exist, use DefaultProfileSpec
                  policySpec = new DefaultProfileSpecImpl();
               }
            }
            // For operations other than CREATE, CLONE and MIGRATE, policySpec is still null here,
            // so the association is left as it was.
            policyAssociation.setPolicySpec(policySpec);
         }
      }

      _log.debug("Processed for DRP, entityAssociations: {}", entityAssociations);
   }

}
