/*
 * Answers policy operations for storage providers that report VASA version 1.5 or 2.0. Compliance
 * returns an empty set, replication-group queries throw NotSupported and post-reconfigure
 * notification does nothing, so only compatibility does real work. getCompatibilityResults puts
 * the blob's capability instances into one sub-profile and maps it to its vmodl form. It then runs
 * the shared VASA processor over the requested hubs through a MatchingContext and clears the error
 * on the result of each hub that the processor reports as matching. The one instance is built
 * eagerly and is returned by VendorProvider.getVendorProvider(blob, storageInfo) when the
 * datastore's version is "2.0" or "1.5".
 */
package com.vmware.spbm.domain.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.sps.pbm.placement.MatchingContext;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Profile Router implementation for VASA20 or VASA15 policies.
 */
public class VASA20Provider extends VendorProvider {

   private static final Logger _logger = SPSLoggerFactory.getLogger(VASA20Provider.class);
   /**
    * Built when the class loads; the private constructor keeps other classes from creating more,
    * so every caller shares this instance and its static logger.
    */
   protected static VASA20Provider instance = new VASA20Provider();

   private VASA20Provider() {
   }

   /**
    * Returns an empty set.
    */
   @Override
   public Set<ComplianceResult> getCompliance(
         ProfileProcessor profileProcessor,
         PolicyBlob blob,
         Set<EntitySubject> entitySubjects)
         throws Exception
   {
      // A new empty set is built on each call, so callers get no compliance results for any entity
      // subject from this provider.
      return new HashSet<ComplianceResult>();
   }

   /**
    * Fails before reading any argument, so callers routed here get a NotSupported fault instead of
    * an empty result set.
    */
   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor,
         PolicyBlob policyBlob,
         Set<EntitySubject> entitySubjects)
               throws Exception
   {
      // Not supported for VASA 1.5 and 2.0 providers
      throw new NotSupported();
   }

   /**
    * An exception thrown inside the try is not passed on; it is logged and turned into error
    * results for the hub subjects. This includes failures from mapping, from the processor, or
    * from the one-result-per-hub check.
    */
   @Override
   public List<CompatibilityResult> getCompatibilityResults(
         ProfileProcessor profileProcessor,
         PolicyBlob policyBlob,
         List<PlacementHubSubject> hubSubjects)
         throws Exception
   {
      _logger.debug("[getCompatibilityResults] Requested, for VP: {}, hub subjects: {}", this, hubSubjects);
      // Try-with-resources closes the counter on both the normal and the failing path, so the
      // call's duration is logged at DEBUG level either way.
      try (
            SimpleTimeCounter counter = new SimpleTimeCounter(getClass().getName()
                  + ": [getCompatibilityResults]", _logger, Level.DEBUG)) {
         VasaProcessor processor = StorageMain.getVasaProcessor();
         // The blob's capability instances are copied into a new list and placed in a single
         // sub-profile with a fixed name, so the processor sees them all as one set of
         // constraints.
         List<CapabilityInstance> instances = new ArrayList<>(policyBlob.getCapabilityInstances());
         SubProfile subprofile = new SubProfile.Builder("vasa20 subprofile", instances).build();
         // Dozer maps the domain sub-profile onto the vmodl binding type that the constraints
         // object and processVasa20 take.
         SubProfileCapabilityConstraints.SubProfile vmodlSubProfile =
               DozerBeanMapperSingleton.getInstance().map(
               subprofile, SubProfileCapabilityConstraints.SubProfile.class);
         // The same one-element array goes both into the constraint and straight into
         // processVasa20.
         SubProfileCapabilityConstraints.SubProfile[] vmodlSubProfileArr = {vmodlSubProfile};

         SubProfileCapabilityConstraints constraint = new SubProfileCapabilityConstraints();
         constraint.setSubProfiles(vmodlSubProfileArr);

         List<PlacementHub> hubs = ComplianceUtil.getHubsFromHubSubjects(hubSubjects);
         // The context carries the VC query, the profile manager, the hubs as an array and the
         // constraint. The processor records its results on it, and the code below reads them
         // back.
         MatchingContext context = new MatchingContext(profileProcessor.getVcQuery(),
               profileProcessor.getProfileManager(), hubs.toArray(new PlacementHub[hubs.size()]),
               constraint);
         processor.processVasa20(context, vmodlSubProfileArr);

         // The results and the matching hubs are only available after processVasa20 has run on
         // this context.
         List<CompatibilityResult> compatibilityResults =
               Arrays.asList(context.getCompatibilityResults());
         PlacementHub[] matchingHubs = context.getMatchingHubs();

         // Results are grouped by hub id so that each matching hub can find its own entry. For
         // example, with hubs A and B where only A matches, only A's result has its error cleared,
         // and B keeps whatever error the processor set.
         Map<String, List<CompatibilityResult>> resultMap =
               ComplianceUtil.aggregateByHubId(compatibilityResults);
         // Clear the error on the result of every matching hub.
         for (PlacementHub matchingHub : matchingHubs) {
            String hubId = matchingHub.getHubId();
            List<CompatibilityResult> existingResult = resultMap.get(hubId);
            // If this check fails it throws IllegalArgumentException, which the catch below turns
            // into error results for every hub subject instead of a partial answer.
            Preconditions.checkArgument(existingResult.size() == 1,
                  "Only one compatibility result can exist for a hub");
            existingResult.get(0).setError(null);
         }

         return compatibilityResults;
      } catch (Exception ex) {
         _logger.error("Error occurred during getCompatibilityResults", ex);
         // The same error is reported for all the hub subjects.
         return ComplianceUtil.constructCompatibilityResult(hubSubjects, ex, null);
      }
   }

   /**
    * Unlike the abstract declaration, this override declares no checked exception and ignores all
    * of its arguments.
    */
   @Override
   public void postPolicyReconfigureNotify(
         ProfileProcessor profileProcessor,
         ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      // No-op for VASA 1.5 and 2.0 providers.
   }

}
