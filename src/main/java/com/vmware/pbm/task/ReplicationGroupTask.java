/*
 * Answers a replication group query for a set of entity refs. The refs are resolved to entity
 * subjects through the profile processor, and subjects judged invalid get a result with no error.
 * Valid subjects are grouped by profile, and each profile's groups are queried in parallel on the
 * PROFILE pool. All results are merged into one set. A profile whose query fails contributes
 * results for its subjects built with the failure cause instead. Any failure outside the
 * per-profile waits is logged and rethrown to the caller, unwrapped first when it is an
 * ExecutionException.
 */
package com.vmware.pbm.task;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class ReplicationGroupTask {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ReplicationGroupTask.class);
   private Set<ServerObjectRef> entityList;
   private ProfileProcessor profileProcessor;
   /**
    * Executor from ThreadPoolFactory for the PROFILE pool type; one worker per profile is
    * submitted to it.
    */
   private ExecutorService _executor =
      ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.PROFILE);

   public ReplicationGroupTask(ProfileProcessor profileProcessor, Set<ServerObjectRef> entityList) {
      this.profileProcessor = profileProcessor;
      this.entityList = entityList;
   }

   public Set<QueryReplicationGroupResult> run() throws Exception {
      _logger.debug("Running ReplicationGroupTask for following entities: {}", entityList);
      // Result that will be passed back to caller
      Set<QueryReplicationGroupResult> finalResult = new HashSet<>();

      try {
         // Only the right element of each pair returned by getEntitySubjects, the subject, is
         // kept; collecting into a set merges equal subjects.
         Set<EntitySubject> subjects =  profileProcessor
            .getEntitySubjects(entityList)
            .stream()
            .map(Pair::getRight)
            .collect(Collectors.toSet());

         // Find replication group result for entityRef(s) which are not part of VMODL
         // managed objects. Set result as invalid for those entities separately
         final Set<EntitySubject> validSubjects = ComplianceUtil.getValidEntitySubjects(subjects);
         final Set<EntitySubject> invalidSubjects = Sets.difference(subjects, validSubjects);
         // The guard skips building batches when trace logging is off. Batches of 500 keep each
         // log line bounded; for example, 1,201 subjects log as batches 1 to 3 of 500, 500 and
         // 201.
         if (_logger.isTraceEnabled()) {
            final int batchSize = 500;
            int batchCount = 0;
            for (Iterable<EntitySubject> entitySubjectBatch : Iterables.partition(validSubjects, batchSize)) {
               _logger.trace("validSubjects (Batch#{}) = {}", ++batchCount, entitySubjectBatch);
            }
         }
         // Invalid subjects are always logged at warn, with the same batching as above.
         if (CollectionUtils.isNotEmpty(invalidSubjects)) {
            final int batchSize = 500;
            int batchCount = 0;
            for (Iterable<EntitySubject> entitySubjectBatch : Iterables.partition(invalidSubjects, batchSize)) {
               _logger.warn("invalidSubjects (Batch#{}) = {}", ++batchCount, entitySubjectBatch);
            }
         }

         // Passing null as the error means these results carry no cause.
         final Set<QueryReplicationGroupResult> invalidResults =
            ComplianceUtil.getReplicationGroupResultForInvalidSubjects(invalidSubjects,
                  null /* error */);

         finalResult.addAll(invalidResults);

         // Do profile-specific replication group query only for valid entity subjects
         final Map<Profile, Set<EntitySubject>> profileSubjectsMap =
            ComplianceUtil.aggregateSubjectByProfile(validSubjects);

         // Keyed by profile so that a failed future can be mapped back to that profile's subjects.
         final Map<Profile, Future<Set<QueryReplicationGroupResult>>> taskList = new HashMap<>();
         for (Map.Entry<Profile, Set<EntitySubject>> entry : profileSubjectsMap.entrySet()) {
            final Profile profile = entry.getKey();
            final Set<EntitySubject> entitites = entry.getValue();
            // For each profile, spawn a new thread to run the replication query check
            Callable<Set<QueryReplicationGroupResult>> worker =
                     new Callable<Set<QueryReplicationGroupResult>>() {
               @Override
               public Set<QueryReplicationGroupResult> call() throws Exception {
                  return profile.queryReplicationGroups(profileProcessor, entitites);
               }
            };
            // Every worker is submitted before any get, so the profile queries overlap.
            taskList.put(profile, _executor.submit(worker));
         }

         // Aggregate all replication group query results
         for (Map.Entry<Profile, Future<Set<QueryReplicationGroupResult>>> entry : taskList.entrySet()) {
            Profile key = entry.getKey();
            try {
               Future<Set<QueryReplicationGroupResult>> future = entry.getValue();
               // Blocks until this profile's query finishes; waits follow map order.
               finalResult.addAll(future.get());
            } catch (Exception e) {
               Exception cause = e;
               if (cause instanceof ExecutionException) {
                  // Unwraps to the worker's own exception, so the log and the error results name
                  // the real failure.
                  cause = (Exception) cause.getCause();
               }
               _logger.error("Exception occurred during QueryReplicationGroupResult for profile Id {}",
                  key.getProfileId(), cause);
               Set<EntitySubject> entities = profileSubjectsMap.get(key);
               Set<QueryReplicationGroupResult> errorResults =
                  ComplianceUtil.getReplicationGroupResultForInvalidSubjects(entities, cause);
               finalResult.addAll(errorResults);
            }
         }
      } catch (Exception e) {
         Exception failure = e;
         if (failure instanceof ExecutionException) {
            failure = (Exception) failure.getCause();
         }
         _logger.error("Exception occurred during QueryReplicationGroupResult calculation", failure);
         // Unlike the per-profile failures, this reaches the caller; ReplicationManagerImpl maps
         // IllegalArgumentException to InvalidArgument and other exceptions to PBMFault.
         throw failure;
      }
      _logger.debug("ReplicationGroupTask finalResult = {}", finalResult);
      return finalResult;
   }
}
