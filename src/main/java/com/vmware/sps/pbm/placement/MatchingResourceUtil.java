package com.vmware.sps.pbm.placement;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.pbm.placement.impl.NotApplicableSubject;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingReplicationResources;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.ResourceUtilization;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;

/**
 * Utility class for handling MatchingResources.
 *
 */
public class MatchingResourceUtil {

   private static Logger _logger = SPSLoggerFactory.getLogger(MatchingResourceUtil.class);

   /**
    * If isAndRule is true, merges the two input compatibility result.
    * Specifically, this method collapses the errors, warnings, intersects
    * the matching resources and concatenates the utilization.
    * If isAndRule is false, gives more priority to res1. If res1 is
    * compatible, then it returns res1, else res2 if it is compatible,
    * else res1 carrying all errors.
    *
    * @param res1 First input compatibility result.
    * @param res2 Second input compatibility result.
    * @param isAndRule Boolean representing the ruleset type ('AND'/'OR').
    * @param isPod Boolean indicating the hubtype pod.
    * @return Merged CompatibilityResult.
    */
   public static CompatibilityResult mergeCompatibilityResults(
         CompatibilityResult res1, CompatibilityResult res2,
         boolean isAndRule, boolean isPod) {
      // Inputs are cloned so neither caller object is changed; a single null side returns a copy
      // of the other.
      if (res1 == null) {
         return SerializationUtils.clone(res2);
      } else if (res2 == null) {
         return SerializationUtils.clone(res1);
      } else {
         res1 = SerializationUtils.clone(res1);
         res2 = SerializationUtils.clone(res2);
      }

      if (!isPod) {
         Preconditions.checkArgument(res1.getHub().getHubId()
            .equals(res2.getHub().getHubId()), "Hub %s and hub %s should be same for a valid merge",
               res1.getHub(), res2.getHub());
         // sanity check
      } else {
         // Pod members are separate hubs that must all fit, so the merge is always AND.
         Preconditions.checkArgument(!res1.getHub().getHubId()
               .equals(res2.getHub().getHubId()), "Hub %s and hub %s should be different for"
               + " storage pods merge.", res1.getHub(), res2.getHub());
         // POD AND logic always
         isAndRule = true;
      }

      // array contcatenation
      Exception[] errors = ArrayUtils.addAll(res1.getError(), res2.getError());
      Exception[] warnings = ArrayUtils.addAll(res1.getWarning(), res2.getWarning());

      // Drop the NotApplicableSubject errors and re-append the last one at the
      // end of the errors.
      if (!isPod && errors != null) {
         List<Exception> errorsList = Lists.newArrayList(errors);
         Iterator<Exception> it = errorsList.iterator();
         NotApplicableSubject notApplicable = null;

         while (it.hasNext()) {
            Exception ex = it.next();
            if (ex instanceof NotApplicableSubject) {
               it.remove();
               notApplicable = (NotApplicableSubject) ex;
            }
         }

         if (notApplicable != null) {
            errorsList.add(notApplicable);
         }

         errors = errorsList.toArray(new Exception[errorsList.size()]);
      }

      // OR checks the unmerged errors on each input: the first error-free side wins and carries
      // both sides' warnings.
      if (!isAndRule) {
         // for OR rule, we only need to find a compatible result
         if (res1.getError() == null) {
            res1.setWarning(warnings);
            return res1;
         } else if (res2.getError() == null) {
            res2.setWarning(warnings);
            return res2;
         } else {
            // No satisfactory rule, go with first one.
            res1.setWarning(warnings);
            res1.setError(errors);
            return res1;
         }
      }

      res1.setError(errors);
      res1.setWarning(warnings);

      // Under AND any error makes the result incompatible, so resources and utilization are not
      // merged.
      if (errors != null){
         return res1;
      }

      try {
         // Find intersections of matching resources
         res1.setMatchingResources(getIntersectionForReplication(res1, res2, isPod));
      } catch (Exception ex) {
         // A failed replication intersection becomes the only error, replacing the warnings-only
         // success.
         res1.setError(new Exception[]{ex});
         return res1;
      }

      res1.setUtilization(ArrayUtils.addAll(res1.getUtilization(),
            res2.getUtilization()));

      // Keeps the smaller count, e.g. 5 and 3 give 3; if either side is null the limit is unknown
      // and becomes null.
      if (res1.howMany != null && res2.howMany != null) {
         res1.setHowMany(Math.min(res1.howMany, res2.howMany));
      } else {
         res1.setHowMany(null);
      }
      _logger.trace("[mergeCompatibilityResults]: merged results is {}", res1);
      return res1;
   }

   /*
    * Finds the intersection of the matching resources for the given compatibility result.
    *
    * @param cr1 Input compatibility result 1.
    * @param cr2 Input compatibility result 2.
    */
   private static MatchingResources[] getIntersectionForReplication(
         CompatibilityResult cr1, CompatibilityResult cr2,
         boolean isPod) {
      MatchingResources[] res1 = cr1.getMatchingResources();
      MatchingResources[] res2 = cr2.getMatchingResources();
      if (res1 == null && res2 == null) {
         return null;
      }

      // for non pod selection, we only check result has one compatible CR with replication group
      if (!isPod) {
         boolean hasReplication1 = res1 != null && res1.length > 0;
         boolean hasReplication2 = res2 != null && res2.length > 0;
         Preconditions.checkArgument(!(hasReplication1 && hasReplication2),
               "Hub %s and hub %s don't have a common replication group.", cr1.getHub(),
               cr2.getHub());
         return (hasReplication1 ? res1 : res2);
      }

      // For pod selection, we require the common replication group across all hubs.
      // If common replication group doesn't exist, the selection fails.
      Preconditions.checkNotNull(res1, "replication group is null for hub %s", cr1.getHub());
      Preconditions.checkNotNull(res2, "replication group is null for hub %s", cr2.getHub());

      // Find the intersection set between two replication elements group of two hubs
      Set<PbmReplicationGroupId> set1 = getReplicationIds(res1);
      Set<PbmReplicationGroupId> set2 = getReplicationIds(res2);
      Set<PbmReplicationGroupId> intersectIds =
            Sets.intersection(set1, set2);

      // Pods need at least one replication group shared by both hubs, e.g. {a,b} and {b,c} keep
      // {b}.
      Preconditions.checkArgument(!intersectIds.isEmpty(),
            "No common replication group exists between hub %s and hub %s",
            cr1.getHub(), cr2.getHub());

      ReplicationGroupId[] replicationIds =
            PbmReplicationGroupId.getReplicationGroupIDs(intersectIds)
            .toArray(new ReplicationGroupId[intersectIds.size()]);

      // Return the resources.
      MatchingReplicationResources resource = new MatchingReplicationResources();
      resource.setReplicationGroup(replicationIds);

      return new MatchingResources[]{resource};
   }

   /*
    * Fetches the exact pbmReplicationGroupId items for the matching resources array.
    *
    * @param resources  Input matching resource array.
    * @return Set containing the replication group ids.
    */
   private static Set<PbmReplicationGroupId> getReplicationIds(MatchingResources[] resources) {
      // Non-replication resource entries are ignored; duplicate ids collapse in the set.
      Set<PbmReplicationGroupId> result = new HashSet<PbmReplicationGroupId>();
      for (MatchingResources res : resources) {
         if (res instanceof MatchingReplicationResources) {
            MatchingReplicationResources repRes = (MatchingReplicationResources) res;
            ReplicationGroupId[] repIds = repRes.getReplicationGroup();
            result.addAll(PbmReplicationGroupId.getPbmReplicationGroupIDs(repIds));
         }
      }
      return result;
   }
}
