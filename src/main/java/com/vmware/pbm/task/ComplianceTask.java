/*
 * Computes compliance results for a set of entity subjects and runs one check per profile in
 * parallel on the PROFILE thread pool. Subjects that ComplianceUtil judges invalid get their
 * results directly. Valid subjects are grouped by profile, and each group is submitted as a
 * worker. The futures are then drained one at a time into a single result set. A failing profile
 * only turns its own subjects' results to unknown status with the cause. A failure anywhere else
 * in the run adds error results for the whole entity list, so run reports problems as results
 * rather than by throwing.
 */
package com.vmware.pbm.task;

import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.slf4j.Logger;

public class ComplianceTask {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ComplianceTask.class);
   /**
    * Entity refs of the request; they are used only to build error results when the whole run
    * fails.
    */
   private Set<ServerObjectRef> entityList;
   private ProfileProcessor profileProcessor;
   /**
    * Subjects to check; they are split below into invalid ones and valid ones grouped by profile.
    */
   private Set<EntitySubject> subjects;
   /**
    * Executor from ThreadPoolFactory for the PROFILE pool type; the workers for every profile in
    * this run are submitted to it.
    */
   private ExecutorService _executor =
      ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.PROFILE);

   public ComplianceTask(ProfileProcessor profileProcessor, Set<ServerObjectRef> entityList,
                         Set<EntitySubject> subjects) {
      this.profileProcessor = profileProcessor;
      this.entityList = entityList;
      this.subjects = subjects;
   }

   public Set<ComplianceResult> run() {
      // Result that will be passed back to caller
      Set<ComplianceResult> finalResult = new HashSet<>();

      try (SimpleTimeCounter sTC = new SimpleTimeCounter("ComplianceTask", _logger, Level.DEBUG)) {
         _logger.info("Running complianceTask for following entities: {}", entityList);

         // Find compliance result for entityRef(s) which are not part of VMODL
         // managed objects. Set compliance result as invalid for those entities
         // separately
         final Set<EntitySubject> validSubjects = ComplianceUtil.getValidEntitySubjects(subjects);
         // Guava's difference is a view of subjects minus validSubjects, so it is computed as it
         // is read rather than copied.
         final Set<EntitySubject> invalidSubjects = Sets.difference(subjects, validSubjects);
         final Set<ComplianceResult> invalidCompliances =
            ComplianceUtil.getComplianceResultForInvalidSubjects(invalidSubjects);

         if (!invalidSubjects.isEmpty()) {
            _logger.info("Invalid entity subjects: {}", invalidSubjects);
         }
         _logger.trace("Valid entity subjects: {}", validSubjects);
         // These results are added before any worker is submitted, so they stay in the output
         // whatever happens to the profile checks.
         finalResult.addAll(invalidCompliances);

         // Do profile-specific compliance check only for valid entity subjects
         final Map<Profile, Set<EntitySubject>> profileSubjectsMap =
            ComplianceUtil.aggregateSubjectByProfile(validSubjects);
         _logger.trace("Profile to entity subject map: {}", profileSubjectsMap);

         // Keyed by profile so that a failed future can be traced back to that profile's subjects
         // in profileSubjectsMap.
         final Map<Profile, Future<Set<ComplianceResult>>> complianceTaskList = new HashMap<>();
         for (Map.Entry<Profile, Set<EntitySubject>> entry : profileSubjectsMap.entrySet()) {
            final Profile profile = entry.getKey();
            final Set<EntitySubject> entitites = entry.getValue();
            // For each profile, spawn a new thread to run compliance check
            Callable<Set<ComplianceResult>> worker = new Callable<Set<ComplianceResult>>() {
               @Override
               public Set<ComplianceResult> call() throws Exception {
                  // Captures the loop's profile and subject set, so each worker checks only its
                  // own group.
                  return profile.getCompliance(profileProcessor, entitites);
               }
            };
            // Submitting every worker before any get lets the profiles run concurrently instead of
            // one after another.
            complianceTaskList.put(profile, _executor.submit(worker));
         }

         // Aggregate all compliance check results
         for (Map.Entry<Profile, Future<Set<ComplianceResult>>> entry : complianceTaskList.entrySet()) {
            Profile key = entry.getKey();
            try {
               Future<Set<ComplianceResult>> future = entry.getValue();
               // Blocks until this profile's check finishes. Waiting follows map order, but the
               // workers are already running.
               finalResult.addAll(future.get());
            } catch (Exception e) {
               Exception cause = e;
               // Unwrapping gives the log and the unknown results the worker's own exception; an
               // InterruptedException from get is kept unchanged.
               if (cause instanceof ExecutionException) {
                  // An Error thrown by the worker is wrapped, so it is reported like an Exception.
                  cause = cause.getCause() instanceof Exception ? (Exception) cause.getCause()
                        : new Exception(cause.getCause());
               }
               _logger.error("Exception occurred during compliance calculation for profile Id {}",
                  key.getProfileId(), cause);
               // For example, if profile P covering {s1, s2} fails, results for s1 and s2 are
               // built with status unknown and P's cause, while other profiles keep their real
               // results.
               Set<EntitySubject> entities = profileSubjectsMap.get(key);
               Set<ComplianceResult> complianceResults =
                  ComplianceUtil.constructComplianceResults(entities,
                     ComplianceResult.ComplianceStatus.unknown, cause);
               finalResult.addAll(complianceResults);
            }
         }
      } catch (Exception e) {
         // Reached by failures outside the per-profile waits, for example from the ComplianceUtil
         // calls; error results are then built for every ref in entityList.
         Exception failure = e;
         if (failure instanceof ExecutionException) {
            failure = (Exception) failure.getCause();
         }
         _logger.error("Exception occurred during compliance calculation", failure);
         Set<ComplianceResult> complianceResults =
            ComplianceUtil.getErrorComplianceResultsForEntities(entityList, failure);
         finalResult.addAll(complianceResults);
      }
      _logger.info("[ComplianceTask] Final compliance result: {}", finalResult);
      return finalResult;
   }
}
