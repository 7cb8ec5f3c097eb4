package com.vmware.sps.pbm.placement;

import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.MatchingUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Placement processor for the rules of VASA providers (and IO filters): each sub profile left in
 * the constraints is split into policy blobs by the providers owning its namespaces, and each
 * blob is checked on the candidate hubs by the vendor provider of the hub's storage
 * (VendorProvider.getCompatibilityResults). A hub matches a sub profile when every blob is
 * compatible with it, and the profile when it matches one of its sub profiles. Also matches VASA
 * 2.0 rules against the resource profiles of the hubs (processVasa20).
 */
public class VasaProcessor implements PlacementProcessor {
   private static final Logger _logger = SPSLoggerFactory.getLogger(VasaProcessor.class);

   private final ProfileProcessor _profileProcessor;

   public VasaProcessor(ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
   }

   /**
    * An unknown namespace in a rule fails the whole check with the fault of the policy data
    * cache.
    */
   @Override
   public void process(MatchingContext context) {
      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      // Null constraints count as no sub profiles, and ArrayUtils.isEmpty covers both a null and
      // an empty array.
      SubProfile[] subProfiles = constraints == null ? null : constraints.getSubProfiles();
      if (ArrayUtils.isEmpty(subProfiles)) {
         _logger.debug("No sub profile left for the VASA processor.");
         return;
      }
      // The candidates are the hubs of the context's results, taken in their order.
      List<PlacementHub> hubs = new ArrayList<>();
      for (CompatibilityResult result : context.getCompatibilityResults()) {
         hubs.add(result.getHub());
      }
      // Built once and shared by every sub profile, so each hub's storage is looked up only once
      // per check.
      Map<PlacementHub, PlacementHubSubject> subjects = _profileProcessor.getHubSubjectsFromHubs(hubs);
      // Keyed by hub id. A hub gets an entry only if some sub profile listed it as a candidate.
      Map<String, CompatibilityResult> profileResults = new HashMap<>();
      for (SubProfile subProfile : subProfiles) {
         // OR across the sub profiles: the first compatible result of a hub wins
         checkSubProfile(subProfile, subjects).forEach((hubId, result) -> profileResults.put(hubId,
               MatchingResourceUtil.mergeCompatibilityResults(profileResults.get(hubId), result,
                     false, false)));
      }
      Map<String, PlacementHub> matchingHubs = new HashMap<>();
      for (CompatibilityResult result : context.getCompatibilityResults()) {
         CompatibilityResult vasaResult = profileResults.get(result.getHub().getHubId());
         // No sub profile had this hub as a candidate, so it is neither matched nor faulted here.
         if (vasaResult == null) {
            continue;
         }
         if (vasaResult.getError() == null) {
            matchingHubs.put(result.getHub().getHubId(), result.getHub());
         } else {
            // The true flag appends these faults as errors; a warning, below, is appended with
            // false.
            CompatibilityResultUtil.appendCompatibilityFaults(result, vasaResult.getError(), true);
         }
         // A warning is kept even on a hub that matches.
         if (vasaResult.getWarning() != null) {
            CompatibilityResultUtil.appendCompatibilityFaults(result, vasaResult.getWarning(),
                  false);
         }
      }
      _logger.debug("VASA processor found {} matching hubs", matchingHubs.size());
      // Only compatible hubs are added; the others keep their faults on their results.
      context.addMatchingHubs(matchingHubs);
   }

   /**
    * Matches the VASA 2.0 sub profiles against the resource profiles of each hub of the context
    * (the profiles of its storage ids): a hub matches when one of its resource profiles satisfies
    * one of the sub profiles. The faults of the context's hubs are then updated.
    */
   public void processVasa20(MatchingContext context, SubProfile[] subProfiles) {
      // Set before matching, so it is set even when no hub matches.
      context.setVasaProcessorUsed(true);
      // All sub profiles are passed together as one requirement to each resource profile.
      SubProfileCapabilityConstraints requirement = new SubProfileCapabilityConstraints(subProfiles);
      Map<String, PlacementHub> matchingHubs = new HashMap<>();
      for (CompatibilityResult result : context.getCompatibilityResults()) {
         PlacementHub hub = result.getHub();
         // The hub's type and id serve as a managed object reference to the datastore. Its
         // resource profiles come from all of its storage ids.
         for (CapabilityBasedProfile resource : PBMUtil.getResourceProfiles(
               new ManagedObjectReference(hub.getHubType(), hub.getHubId()),
               _profileProcessor.getVcQuery(), _profileProcessor.getPersistenceManager())) {
            if (MatchingUtil.matchingConstraintsWithProfile(resource, requirement, result,
                  _profileProcessor.getPolicyDataCache(), _profileProcessor.getProfileManager())) {
               matchingHubs.put(hub.getHubId(), hub);
               // One matching resource profile is enough for the hub.
               break;
            }
         }
      }
      context.addMatchingHubs(matchingHubs);
      // Runs after the matches are added.
      context.updateFaultsForHubs();
   }

   /**
    * The results of the candidate hubs of the sub profile: for each, the AND of the results of
    * the blobs of the sub profile. A sub profile without rules leaves every candidate compatible.
    */
   private Map<String, CompatibilityResult> checkSubProfile(SubProfile subProfile,
         Map<PlacementHub, PlacementHubSubject> subjects) {
      List<PlacementHubSubject> candidates = new ArrayList<>();
      // Only a SubProfileWithCandidates with a non-null candidate array narrows the hubs; any
      // other sub profile takes every subject. contains relies on PlacementHub equality.
      List<PlacementHub> candidateHubs = subProfile instanceof SubProfileWithCandidates
            && ((SubProfileWithCandidates) subProfile).getCandidateHubs() != null
                  ? Arrays.asList(((SubProfileWithCandidates) subProfile).getCandidateHubs())
                  : null;
      subjects.forEach((hub, subject) -> {
         if (candidateHubs == null || candidateHubs.contains(hub)) {
            candidates.add(subject);
         }
      });
      // Each candidate starts with a bare result, so a candidate that no blob reports on stays
      // compatible. The insertion order follows the subjects map.
      Map<String, CompatibilityResult> results = new LinkedHashMap<>();
      for (PlacementHubSubject candidate : candidates) {
         results.put(candidate.getHub().getHubId(),
               CompatibilityResultUtil.newCompatResultWithHub(candidate.getHub()));
      }
      try {
         for (Map.Entry<SchemaNamespaceInfo, Set<CapabilityInstance>> blob : _profileProcessor
               .aggregateByOwnerID(toDomainSubProfile(subProfile)).entrySet()) {
            for (CompatibilityResult result : checkBlob(
                  new PolicyBlob(blob.getKey(), blob.getValue()), candidates)) {
               String hubId = result.getHub().getHubId();
               // The true flag merges as an AND: one incompatible blob makes the hub incompatible
               // for the sub profile.
               results.put(hubId, MatchingResourceUtil.mergeCompatibilityResults(
                     results.get(hubId), result, true, false));
            }
         }
      } catch (RuntimeException e) {
         // Runtime exceptions pass through unchanged; only checked exceptions are converted to a
         // RuntimeFault.
         throw e;
      } catch (Exception e) {
         throw ExceptionUtil.convertToFaultType(e, RuntimeFault.class);
      }
      return results;
   }

   /**
    * The results of the blob on the hubs, from the vendor provider of each hub's storage; a hub
    * whose storage no provider of the blob serves is incompatible.
    */
   private List<CompatibilityResult> checkBlob(PolicyBlob blob,
         List<PlacementHubSubject> candidates) throws Exception {
      List<CompatibilityResult> results = new ArrayList<>();
      // Hubs are grouped by provider so that each provider gets one call covering all of its hubs.
      // The grouping relies on VendorProvider equality.
      Map<VendorProvider, List<PlacementHubSubject>> byProvider = new LinkedHashMap<>();
      for (PlacementHubSubject subject : candidates) {
         // A subject with an error is not looked up; it falls through to the fault branch below.
         VendorProvider provider = subject.getError() == null
               ? VendorProvider.getVendorProvider(blob, subject.getStorageInfo()) : null;
         if (provider != null) {
            byProvider.computeIfAbsent(provider, p -> new ArrayList<>()).add(subject);
            continue;
         }
         CompatibilityResult result = CompatibilityResultUtil.newCompatResultWithHub(
               subject.getHub());
         // The subject's own fault takes precedence; otherwise there is one mismatch fault per
         // rule of the blob.
         CompatibilityResultUtil.appendCompatibilityFaults(result, subject.getError() != null
               ? new Exception[] { subject.getError() } : notServed(blob, subject.getHub()), true);
         results.add(result);
      }
      // Provider results are added after those of unserved hubs, so the list is not in candidate
      // order.
      for (Map.Entry<VendorProvider, List<PlacementHubSubject>> entry : byProvider.entrySet()) {
         results.addAll(entry.getKey().getCompatibilityResults(_profileProcessor, blob,
               entry.getValue()));
      }
      return results;
   }

   /**
    * A mismatch fault for each rule of the blob on a hub whose storage no provider of the blob
    * serves.
    */
   private static PropertyMismatchFault[] notServed(PolicyBlob blob, PlacementHub hub) {
      List<PropertyMismatchFault> faults = new ArrayList<>();
      for (CapabilityInstance capability : blob.getCapabilityInstances()) {
         // The domain rule is mapped to the binding type to get its id and constraint array.
         com.vmware.vim.binding.pbm.capability.CapabilityInstance rule =
               DozerBeanMapperSingleton.getInstance().map(capability,
                     com.vmware.vim.binding.pbm.capability.CapabilityInstance.class);
         // Needs each rule to have at least one constraint that has at least one property; only
         // the first property is reported.
         PropertyMismatchFault fault = new PropertyMismatchFault(hub, rule.getId(),
               rule.getConstraint()[0].getPropertyInstance()[0]);
         fault.setMessage("Datastore " + hub.getHubId() + " does not offer capability "
               + rule.getId().getNamespace() + "." + rule.getId().getId()
               + ": no provider of the namespace serves its storage.");
         faults.add(fault);
      }
      return faults.toArray(new PropertyMismatchFault[0]);
   }

   /**
    * The domain form of the sub profile, its data service rules resolved.
    */
   private com.vmware.spbm.domain.policy.SubProfile toDomainSubProfile(SubProfile subProfile)
         throws Exception {
      // The single sub profile is wrapped in a profile because the conversion takes a whole
      // profile. Only its name and capabilities are copied, so candidate hubs are dropped.
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setConstraints(new SubProfileCapabilityConstraints(new SubProfile[] {
            new SubProfile(subProfile.getName(), subProfile.getCapability()) }));
      com.vmware.spbm.domain.policy.SubProfile domain =
            Profile.convertToDomainProfile(profile).getSubProfiles().get(0);
      // Rebuilt from the flattened rules, copied into a new list.
      return new com.vmware.spbm.domain.policy.SubProfile.Builder(subProfile.getName(),
            new ArrayList<>(_profileProcessor.flattenSubProfile(domain))).build();
   }
}
