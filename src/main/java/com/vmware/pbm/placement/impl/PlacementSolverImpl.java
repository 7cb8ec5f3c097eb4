package com.vmware.pbm.placement.impl;

import com.vmware.sps.pbm.placement.MatchingContext;
import com.vmware.sps.pbm.placement.PlacementProcessor;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.ProfileToDatastoreInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;

/**
 * The placement solver managed object: checks which hubs (datastores) satisfy a profile. For each
 * check it builds a matching context over a copy of the profile's rule sets and hands it to the
 * placement processors in turn (system labels, disk provisioning, VASA providers) while rule sets
 * are left; the hubs they select are compatible, the others carry the faults they met.
 */
public class PlacementSolverImpl implements PlacementSolver {
   private static final Logger _logger = SPSLoggerFactory.getLogger(PlacementSolverImpl.class);

   private final ProfileManager _profileManager;
   private final VcQuery _vcQuery;
   private final List<PlacementProcessor> _processors;
   /**
    * Built once in the constructor; every _getRef call returns this same reference.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();

   public PlacementSolverImpl(ProfileManager profileManager, VcQuery vcQuery,
         List<PlacementProcessor> processors) {
      _profileManager = profileManager;
      _vcQuery = vcQuery;
      _processors = processors;
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(PlacementSolver.class)
            .getWsdlName());
      _moRef.setValue("PlacementSolver");
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * One result per hub; an unknown profile, a hub that is not a datastore or a rule of a
    * namespace no provider registered fails the call.
    */
   @Override
   public void checkCompatibility(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> result) {
      try {
         // BlockingFuture turns the asynchronous call into a waiting one; get below blocks until
         // it is set.
         BlockingFuture<Profile[]> content = new BlockingFuture<>();
         // Only one id is asked for, so index 0 is that profile. An unknown id comes back as an
         // InvalidArgument, which get rethrows. A profile that is not capability based fails the
         // cast and is reported as a RuntimeFault.
         _profileManager.retrieveContent(new ProfileId[] { profile }, content);
         result.set(checkCompatibility(hubsToSearch, (CapabilityBasedProfile) get(content)[0]));
      } catch (Exception e) {
         setFault(result, e);
      }
   }

   /**
    * Every requirement profile with the hubs compatible with it; a profile compatible with none
    * of them, or whose check fails, is left out.
    */
   @Override
   public void getProfileToCompatibleDatastores(PlacementHub[] hubsToSearch,
         Future<ProfileToDatastoreInfo[]> result) {
      try {
         BlockingFuture<ProfileId[]> ids = new BlockingFuture<>();
         // Only storage requirement profiles are considered.
         _profileManager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name(), ids);
         BlockingFuture<Profile[]> profiles = new BlockingFuture<>();
         _profileManager.retrieveContent(get(ids), profiles);
         List<ProfileToDatastoreInfo> infos = new ArrayList<>();
         for (Profile profile : get(profiles)) {
            List<PlacementHub> compatible = new ArrayList<>();
            // Only a RuntimeException from one profile's check is caught here. That profile is
            // skipped and the rest go on. A failure to query or retrieve the profiles fails the
            // whole call.
            try {
               for (CompatibilityResult hubResult : checkCompatibility(hubsToSearch,
                     (CapabilityBasedProfile) profile)) {
                  // A hub whose result has no error is compatible.
                  if (hubResult.getError() == null) {
                     compatible.add(hubResult.getHub());
                  }
               }
            } catch (RuntimeException e) {
               _logger.warn("Compatibility of profile {} not checked: {}",
                     profile.getProfileId().getUniqueId(), e.toString());
            }
            if (!compatible.isEmpty()) {
               infos.add(new ProfileToDatastoreInfo(new ProfileToDatastoreInfo.ProfileInfo(
                     profile.getProfileId().getUniqueId(), profile.getName()),
                     compatible.toArray(new PlacementHub[0])));
            }
         }
         result.set(infos.toArray(new ProfileToDatastoreInfo[0]));
      } catch (Exception e) {
         setFault(result, e);
      }
   }

   /**
    * The results of the hubs for the profile. A profile without rule sets asks for nothing, so
    * every hub is compatible.
    */
   private CompatibilityResult[] checkCompatibility(PlacementHub[] hubs,
         CapabilityBasedProfile profile) {
      // A null result is treated as a profile without rule sets.
      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(profile);
      // the processors change the rule sets: they work on a copy
      SubProfileCapabilityConstraints constraints = new SubProfileCapabilityConstraints(
            subProfiles == null ? new SubProfile[0] : SerializationUtils.clone(subProfiles));
      MatchingContext context = new MatchingContext(_vcQuery, _profileManager, hubs, constraints);
      // With no rule sets the loop below runs no processor, so every hub is matched up front. Hubs
      // with the same id collapse to the last one.
      if (constraints.getSubProfiles().length == 0) {
         Map<String, PlacementHub> all = new HashMap<>();
         Arrays.stream(hubs).forEach(hub -> all.put(hub.getHubId(), hub));
         context.addMatchingHubs(all);
      }
      for (PlacementProcessor processor : _processors) {
         // Checked before each processor, so once one processor uses up the rule sets the later
         // ones are skipped.
         if (ArrayUtils.isEmpty(constraints.getSubProfiles())) {
            break;
         }
         processor.process(context);
      }
      // Runs after all processors, so hubs that none of them selected get their faults.
      context.updateFaultsForHubs();
      _logger.debug("Profile {} matches hubs {}", profile.getProfileId(),
            Arrays.asList(context.getMatchingHubs()));
      return context.getCompatibilityResults();
   }

   /**
    * Unwraps ExecutionException so a MethodFault from the manager reaches the caller as itself
    * rather than wrapped.
    */
   private static <T> T get(BlockingFuture<T> future) throws Exception {
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw (Exception) e.getCause();
      }
   }

   /**
    * MethodFaults pass as they are; any other exception becomes a RuntimeFault.
    */
   private static void setFault(Future<?> result, Exception e) {
      _logger.error("Placement check failed", e);
      result.setException(e instanceof MethodFault ? e
            : ExceptionUtil.convertToFaultType(e, RuntimeFault.class));
   }
}
