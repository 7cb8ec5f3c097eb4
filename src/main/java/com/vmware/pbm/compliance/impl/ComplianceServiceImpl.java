/*
 * Keeps the stored profile-compliance results of server objects current. It marks results out of
 * date when profiles change, adds unknown results for entities not yet checked, and recomputes
 * results asynchronously. A recomputation splits the entities' subjects into two groups. vSAN
 * subjects are checked per storage container by VsanComplianceTask with a bounded wait. The rest
 * go to one ComplianceTask, and only results that carry a profile reach the store. Datastore-wide
 * runs go to the injected DatastoreEntitiesComplianceComputer, which is handed this service back.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.DatastoreEntitiesComplianceComputer;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.task.ComplianceTask;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.compliance.ComplianceCheckContext;
import com.vmware.sps.pbm.compliance.VsanComplianceTask;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.compliance.VsanComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * The compliance service: computes the compliance of entities with their associated profiles
 * (vSAN entities through vSAN, the others through the vendor providers of their profiles' rules)
 * and keeps the results in the compliance store. Checks run on the GENERIC pool, so they never
 * wait on the pools their own steps use.
 */
public class ComplianceServiceImpl implements ComplianceService {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ComplianceServiceImpl.class);
   /**
    * Grouping key for vSAN subjects with no storage id, so they still share one task;
    * Collectors.groupingBy rejects null keys.
    */
   private static final String NO_CONTAINER = "#none#";

   /**
    * invokeCheckCompliance submits here and returns at once, so callers get no result or failure
    * back from a check.
    */
   private final ExecutorService _executor =
         ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.GENERIC);
   /**
    * These collaborators come only through the setters below and are dereferenced without null
    * checks, so each must be set before the methods that use it run.
    */
   private DatastoreEntitiesComplianceComputer _datastoreComputer;
   private ComplianceStore _complianceStore;
   private PersistenceManager _persistenceManager;
   private ProfileProcessor _profileProcessor;

   public void setDatastoreEntitiesComplianceComputer(
         DatastoreEntitiesComplianceComputer datastoreComputer) {
      _datastoreComputer = datastoreComputer;
   }

   public void setComplianceStore(ComplianceStore complianceStore) {
      _complianceStore = complianceStore;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
   }

   /**
    * The stored results of the profile become out of date.
    */
   @Override
   public void updateOutOfDateComplianceResults(ProfileId profileId) throws InvalidArgument {
      updateOutOfDateComplianceResults(new ProfileId[] { profileId });
   }

   @Override
   public void updateOutOfDateComplianceResults(ProfileId[] profileIds) throws InvalidArgument {
      // A null array or any null element is rejected before storage is touched; e.g. {p1, null}
      // fails without marking any result of p1.
      if (profileIds == null || Arrays.asList(profileIds).contains(null)) {
         throw ExceptionUtil.createInvalidArgumentException("Null profile id given", "profileId");
      }
      List<ComplianceResult> results = new ArrayList<>();
      // Results of all the profiles are gathered first and saved with a single update call.
      for (ProfileId profileId : profileIds) {
         results.addAll(_persistenceManager.getComplianceResultsByProfileId(
               profileId.getUniqueId()));
      }
      // Only the status is rewritten; an empty list is still passed to updateComplianceResults.
      results.forEach(r -> r.setComplianceStatus(ComplianceStatus.outOfDate.name()));
      _persistenceManager.updateComplianceResults(results);
   }

   /**
    * Removes the stored results of the entities that were computed for the profile.
    */
   @Override
   public void clearComplianceStatus(List<ServerObjectRef> entityList, ProfileId profileIdInFocus) {
      // Reads the stored results of all listed entities and deletes only those whose profile
      // equals the one in focus. Results of other profiles on the same entities stay.
      // profileIdInFocus must be non-null, since equals is called on it.
      _complianceStore.deleteComplianceResult(_complianceStore.getComplianceResult(entityList)
            .stream().filter(r -> profileIdInFocus.equals(r.getProfile()))
            .collect(Collectors.toList()));
   }

   @Override
   public void updateComplianceOnAssociate(Collection<ServerObjectRef> entities,
         ProfileId profileIdInFocus) {
      // Recomputes the given entities asynchronously through the same path an alarm uses.
      invokeCheckCompliance(entities.toArray(new ServerObjectRef[0]));
   }

   /**
    * Checks the entities on a pool thread and stores their results.
    */
   @Override
   public void invokeCheckCompliance(ServerObjectRef[] entities) {
      // The lambda returns null so it can be submitted as a Callable; checkCompliance catches its
      // own failures, so the returned future is not kept.
      _executor.submit(TaskDecoratorUtil.wrapOpContext(() -> {
         checkCompliance(entities);
         return null;
      }, TaskSubmitType.CHILD));
   }

   @Override
   public void restartComputeCompliance() {
      // Passes this service so the computer can run the pending datastore computations against it.
      _datastoreComputer.restartComputeCompliance(this);
   }

   @Override
   public void processComplianceAlarm(ServerObjectRef entityMor) {
      // An alarm on one entity triggers an asynchronous recheck of just that entity.
      invokeCheckCompliance(new ServerObjectRef[] { entityMor });
   }

   /**
    * Computes the compliance of the entities on the datastore of this id.
    */
   @Override
   public void computeCompliance(String datastoreId) {
      _datastoreComputer.computeCompliance(datastoreId, this);
   }

   @Override
   public void markUnknownComplianceIfNeeded(ServerObjectRef entity, ProfileId prof) {
      markUnknownComplianceIfNeeded(Collections.singletonList(entity), prof);
   }

   /**
    * Stores an unknown result for the profile for each entity without a stored result for it.
    */
   @Override
   public void markUnknownComplianceIfNeeded(List<ServerObjectRef> entityList,
         ProfileId profileId) {
      // Keys of listed entities that already hold a result for this profile; matching is by entity
      // key, and results for other profiles do not count.
      Set<String> known = _complianceStore.getComplianceResult(entityList).stream()
            .filter(r -> profileId.equals(r.getProfile())).map(r -> r.getEntity().getKey())
            .collect(Collectors.toSet());
      // Example: for entities A, B, C where only A has a result for the profile, unknown results
      // are created for B and C; an unchecked entity listed twice yields two entries.
      List<ComplianceResult> unknown = entityList.stream()
            .filter(entity -> !known.contains(entity.getKey()))
            .map(entity -> ComplianceResultFactory.createComplianceResult(entity, profileId,
                  ComplianceStatus.unknown)).collect(Collectors.toList());
      _complianceStore.insertComplianceResult(unknown);
   }

   @Override
   public void saveRollupComplianceResults(List<RollupComplianceResult> results) {
      // Upsert per entity: an existing versioned entry gets its value replaced and is updated,
      // otherwise the result is inserted, so each entity keeps one stored rollup.
      for (RollupComplianceResult result : results) {
         VersionedObject<RollupComplianceResult> stored =
               _persistenceManager.getRollupComplianceResult(result.getEntity());
         if (stored == null) {
            _persistenceManager.insert(result);
         } else {
            stored.setValue(result);
            _persistenceManager.update(stored);
         }
      }
   }

   /**
    * Computes and stores the results of the entities (a VM with its disks expands to them). Only
    * results of an associated profile are stored; the others are logged.
    */
   private void checkCompliance(ServerObjectRef[] entities) {
      Set<ComplianceResult> results = new HashSet<>();
      try {
         // Duplicate refs in the input collapse here.
         Set<ServerObjectRef> entitySet = new HashSet<>(Arrays.asList(entities));
         // Only the subjects (right side of each pair) are used; the input refs they came from are
         // dropped.
         Set<EntitySubject> subjects = _profileProcessor.getEntitySubjects(entitySet).stream()
               .map(Pair::getRight).collect(Collectors.toSet());
         // Valid vSAN subjects with a VM object take the vSAN path. Every other subject, including
         // invalid ones, goes to ComplianceTask, so each subject is checked by exactly one path.
         Set<EntitySubject> vsanSubjects = ComplianceUtil.getValidEntitySubjects(subjects)
               .stream().filter(s -> s.isOnVsan() && s.getVmObject() != null)
               .collect(Collectors.toSet());
         Set<EntitySubject> others = new HashSet<>(subjects);
         others.removeAll(vsanSubjects);
         results.addAll(checkVsanCompliance(vsanSubjects));
         // ComplianceTask gets both the refs of the remaining subjects and the subjects, and runs
         // on this pool thread.
         results.addAll(new ComplianceTask(_profileProcessor,
               new HashSet<>(ComplianceUtil.getServerObjectRefFromSubjects(others)), others).run());
      } catch (Exception e) {
         _logger.error("Compliance check of {} failed", (Object) entities, e);
         return;
      }
      List<ComplianceResult> toStore = new ArrayList<>();
      // results is a set, so equal results coming from both paths are stored once.
      for (ComplianceResult result : results) {
         if (result.getProfile() != null) {
            toStore.add(result);
         } else {
            _logger.info("No profile for the compliance of {}: {} not stored",
                  result.getEntity().getKey(), result.getComplianceStatus());
         }
      }
      // All kept results go to the store in one update, even when the list is empty.
      _complianceStore.updateComplianceResult(toStore);
      _logger.info("Stored {} compliance results", toStore.size());
   }

   /**
    * The vSAN results of the subjects (as vSAN compliance results of the entity and its profile),
    * one vSAN task per storage container; a task that fails gives unknown results with its fault.
    */
   private Set<ComplianceResult> checkVsanCompliance(Set<EntitySubject> subjects)
         throws Exception {
      Set<ComplianceResult> results = new HashSet<>();
      if (subjects.isEmpty()) {
         return results;
      }
      // Subjects indexed by entity key; if two subjects share a key, only one of them stays.
      Map<String, EntitySubject> byKey = new HashMap<>();
      subjects.forEach(s -> byKey.put(s.getEntity().getKey(), s));
      List<ServerObjectRef> entities = ComplianceUtil.getServerObjectRefFromSubjects(subjects);
      // One context is shared by every container task.
      ComplianceCheckContext context = new ComplianceCheckContext(null, byKey, entities, false);
      // Example: disks d1 and d2 on storage c1 and d3 without a storage id give c1 -> [d1, d2] and
      // #none# -> [d3], hence two tasks.
      Map<String, List<ServerObjectRef>> byContainer = entities.stream().collect(
            Collectors.groupingBy(e -> byKey.get(e.getKey()).getStorageId() != null
                  ? byKey.get(e.getKey()).getStorageId() : NO_CONTAINER));
      List<VsanComplianceTask> tasks = new ArrayList<>();
      for (Map.Entry<String, List<ServerObjectRef>> container : byContainer.entrySet()) {
         Map<String, EntitySubject> ofContainer = new HashMap<>();
         container.getValue().forEach(e -> ofContainer.put(e.getKey(), byKey.get(e.getKey())));
         VsanComplianceTask task = new VsanComplianceTask(container.getValue(),
               _profileProcessor.getStorageService(), context, ofContainer, container.getKey(),
               _profileProcessor.getVcQuery());
         // All tasks are submitted before any is awaited, so containers are checked in parallel on
         // the VENDOR_PROVIDER pool.
         task.submit(ThreadPoolFactory.getThreadPool(
               ThreadPoolFactory.ThreadPoolTypeEnum.VENDOR_PROVIDER), true);
         tasks.add(task);
      }
      // Tasks are awaited in submit order, each with its own timeout, so the total wait can reach
      // the timeout times the number of containers.
      for (VsanComplianceTask task : tasks) {
         Set<EntitySubject> ofTask = task.getEntities().stream().map(e -> byKey.get(e.getKey()))
               .collect(Collectors.toSet());
         try {
            // A timeout, interruption or execution failure marks all of this task's subjects
            // unknown with that exception, then the next task is awaited.
            task.getFuture().get(SpsConfiguration._complianceTaskWaitTimeInSecs, TimeUnit.SECONDS);
         } catch (Exception e) {
            results.addAll(ComplianceUtil.constructComplianceResults(ofTask,
                  ComplianceStatus.unknown, e));
            continue;
         }
         // A task that finished but recorded a fault gives the same unknown results, carrying its
         // fault.
         if (task.getFault() != null) {
            results.addAll(ComplianceUtil.constructComplianceResults(ofTask,
                  ComplianceStatus.unknown, task.getFault()));
            continue;
         }
         for (EntitySubject subject : ofTask) {
            // Results are looked up by the subject's VM object, not its entity; a subject with no
            // result becomes unknown with no fault.
            ComplianceResult result = task.getComplianceResultMap().get(subject.getVmObject());
            if (result == null) {
               results.addAll(ComplianceUtil.constructComplianceResults(
                     Collections.singleton(subject), ComplianceStatus.unknown, null));
            } else {
               // The task's result is mapped into a new VsanComplianceResult, then pointed at this
               // subject's entity and profile id, so subjects sharing a VM object each get their
               // own copy.
               result = DozerBeanMapperSingleton.getInstance().map(result,
                     VsanComplianceResult.class);
               result.setEntity(subject.getEntity());
               result.setProfile(new ProfileId(subject.getProfile().getProfileId()));
               results.add(result);
            }
         }
      }
      return results;
   }
}
