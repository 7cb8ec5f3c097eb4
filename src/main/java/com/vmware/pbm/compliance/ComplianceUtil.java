package com.vmware.pbm.compliance;

import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceTaskStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.ServerObjectSpec;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.dozer.Mapper;
import org.slf4j.Logger;

/**
 * Helpers that build and sort the entity subjects of compliance checks.
 */
public final class ComplianceUtil {
   private static final Logger _logger = SPSLoggerFactory.getLogger(ComplianceUtil.class);

   private ComplianceUtil() {
   }

   /**
    * A subject for the entity that carries only the error met while looking it up: no storage,
    * namespace or profile.
    */
   public static EntitySubject getErrorEntitySubject(ServerObjectRef entity, Exception error) {
      // The error cause alone makes getValidEntitySubjects drop this subject and
      // getComplianceResultForInvalidSubjects give it unknown status.
      EntitySubject subject = new EntitySubject(entity, null, null, null);
      subject.setErrorCause(error);
      return subject;
   }

   /**
    * An error subject (see getErrorEntitySubject) for each virtual machine, as its VM config
    * entity.
    */
   public static Set<EntitySubject> getErrorEntitySubjects(
         Collection<ManagedObjectReference> vms, Exception error) {
      // A HashSet, so the order of the VMs is not kept in the result.
      Set<EntitySubject> subjects = new HashSet<>();
      for (ManagedObjectReference vm : vms) {
         subjects.add(getErrorEntitySubject(ServerObjectRefUtils.getServerObjectRef(vm), error));
      }
      return subjects;
   }

   /**
    * The compliance results by the key of their entity; a later result of the same entity
    * replaces an earlier one.
    */
   public static Map<String, ComplianceResult> getEntityIdToComplianceResult(
         Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>();
      for (ComplianceResult complianceResult : complianceResults) {
         // A later result wins. For example, results A then B for the same key keep only B, so the
         // iteration order of the collection decides which one is kept. Every result must have an
         // entity.
         result.put(complianceResult.getEntity().getKey(), complianceResult);
      }
      return result;
   }

   /**
    * The hubs of the subjects, in their order.
    */
   public static List<PlacementHub> getHubsFromHubSubjects(List<PlacementHubSubject> hubSubjects) {
      return hubSubjects.stream().map(PlacementHubSubject::getHub).collect(Collectors.toList());
   }

   /**
    * The results grouped by the id of their hub.
    */
   public static Map<String, List<CompatibilityResult>> aggregateByHubId(
         List<CompatibilityResult> results) {
      // Collectors.groupingBy throws NullPointerException on a null key, so every hub needs an id.
      // Each list keeps the input order of its results.
      return results.stream().collect(Collectors.groupingBy(result -> result.getHub().getHubId()));
   }

   /**
    * One result per hub subject carrying the error (as a fault), and the warning when given.
    */
   public static List<CompatibilityResult> constructCompatibilityResult(
         List<PlacementHubSubject> hubSubjects, Exception error, Exception warning) {
      List<CompatibilityResult> results = new ArrayList<>();
      for (PlacementHubSubject subject : hubSubjects) {
         CompatibilityResult result = CompatibilityResultUtil.newCompatResultWithHub(subject.getHub());
         // The error goes into the array unchecked, unlike the warning below, so callers must pass
         // one.
         CompatibilityResultUtil.appendCompatibilityFaults(result, new Exception[] { error }, true);
         if (warning != null) {
            CompatibilityResultUtil.appendCompatibilityFaults(result, new Exception[] { warning },
                  false);
         }
         results.add(result);
      }
      return results;
   }

   /**
    * The rules of the blob and the storage container of each hub subject (its storage id), as a
    * matching container query of the VASA provider.
    */
   public static QueryMatchingContainerSpec convertToQueryMatchingContainerSpec(PolicyBlob blob,
         List<PlacementHubSubject> hubSubjects, long sizeInMB, ServerObjectSpec serverObject) {
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      List<com.vmware.vim.binding.pbm.capability.CapabilityInstance> capabilities = new ArrayList<>();
      for (CapabilityInstance capability : blob.getCapabilityInstances()) {
         // Dozer maps each domain capability to the VMODL binding type that the container query
         // carries.
         capabilities.add(mapper.map(capability,
               com.vmware.vim.binding.pbm.capability.CapabilityInstance.class));
      }
      // LinkedHashMap keeps the containers in the order of the hub subjects.
      Map<ManagedObjectReference, String> containers = new LinkedHashMap<>();
      for (PlacementHubSubject subject : hubSubjects) {
         containers.put(new ManagedObjectReference(subject.getHub().getHubType(),
               subject.getHub().getHubId()), subject.getStorageInfo().getStorageId());
      }
      return new QueryMatchingContainerSpec(
            capabilities.toArray(new com.vmware.vim.binding.pbm.capability.CapabilityInstance[0]),
            containers, sizeInMB, serverObject);
   }

   /**
    * One result per datastore of the answer: compatible when its container satisfies every rule,
    * otherwise with a property mismatch fault for each rule it does not satisfy.
    */
   public static List<CompatibilityResult> convertToCompatibilityResult(
         MatchingContainerInfo[] matchingInfos) {
      List<CompatibilityResult> results = new ArrayList<>();
      for (MatchingContainerInfo info : matchingInfos) {
         // The hub is rebuilt from the datastore reference: its type becomes the hub type and its
         // value the hub id.
         PlacementHub hub = new PlacementHub(info.getDatastore().getType(),
               info.getDatastore().getValue());
         CompatibilityResult result = CompatibilityResultUtil.newCompatResultWithHub(hub);
         // When no capability is unsatisfied, no fault is added and the result stands as
         // compatible. getUnsatisfied must not be null.
         for (com.vmware.vim.binding.pbm.capability.CapabilityInstance capability
               : info.getUnsatisfied()) {
            PropertyMismatchFault fault = new PropertyMismatchFault(hub, capability.getId(),
                  capability.getConstraint()[0].getPropertyInstance()[0]);
            fault.setMessage("Storage container " + info.getContainerId()
                  + " does not satisfy the requirement of capability "
                  + capability.getId().getNamespace() + "." + capability.getId().getId() + ".");
            CompatibilityResultUtil.appendCompatibilityFaults(result, new Exception[] { fault },
                  true);
         }
         results.add(result);
      }
      return results;
   }

   /**
    * The subjects grouped by their storage id.
    */
   public static Map<String, Set<EntitySubject>> aggregateByStorageId(
         Set<EntitySubject> subjects) {
      // Collectors.groupingBy throws NullPointerException on a null key, so every subject passed
      // here needs a storage id.
      return subjects.stream().collect(Collectors.groupingBy(EntitySubject::getStorageId,
            Collectors.toSet()));
   }

   /**
    * The entities of the subjects.
    */
   public static List<ServerObjectRef> getServerObjectRefFromSubjects(Set<EntitySubject> subjects) {
      return subjects.stream().map(EntitySubject::getEntity).collect(Collectors.toList());
   }

   /**
    * One replication group result per subject, carrying the error as a fault.
    */
   public static Set<QueryReplicationGroupResult> getReplicationGroupResultForInvalidSubjects(
         Set<EntitySubject> subjects, Exception error) {
      Set<QueryReplicationGroupResult> results = new HashSet<>();
      for (EntitySubject subject : subjects) {
         QueryReplicationGroupResult result = new QueryReplicationGroupResult();
         result.setObject(subject.getEntity());
         // A given error overrides the cause of every subject; with a null error, each subject's
         // own cause is used.
         result.setFault(ExceptionUtil.convertToFaultType(
               error != null ? error : subject.getErrorCause(), PBMFault.class));
         results.add(result);
      }
      return results;
   }

   /**
    * The rollup of the results of one entity: their statuses and task statuses combined by the AND
    * rules of the compliance table, the oldest check time and whether any result was made for
    * another profile.
    */
   public static RollupComplianceResult mergeRollUpComplianceResults(
         Set<ComplianceResult> results, ServerObjectRef entity) throws Exception {
      ComplianceTable table = ComplianceTable.getInstance();
      RollupComplianceResult rollup = new RollupComplianceResult();
      rollup.setEntity(entity);
      rollup.setResult(results.toArray(new ComplianceResult[0]));
      // Results without a check time are skipped; when none has one, the oldest time is null.
      rollup.setOldestCheckTime(results.stream().map(ComplianceResult::getCheckTime)
            .filter(Objects::nonNull).min(Calendar::compareTo).orElse(null));
      String status = null;
      String taskStatus = null;
      for (ComplianceResult result : results) {
         // The first status seeds the fold and each later one is combined with AND. An empty set
         // leaves both overall statuses null.
         status = status == null ? result.getComplianceStatus()
               : table.computeComplianceStatus(status, result.getComplianceStatus(), true);
         // The fold starts from success, and a result without a task status counts as success, so
         // only real task statuses can lower it.
         taskStatus = table.computeComplianceTaskStatus(taskStatus == null
               ? ComplianceTaskStatus.success.name() : taskStatus, taskStatusOf(result), true);
      }
      rollup.setOverallComplianceStatus(status);
      rollup.setOverallComplianceTaskStatus(taskStatus);
      rollup.setProfileMismatch(results.stream().anyMatch(ComplianceResult::isMismatch));
      return rollup;
   }

   /**
    * A rollup of unknown status and failed task status over the results, for an error met while
    * merging them.
    */
   public static RollupComplianceResult constructUnknownRollupComplianceResult(
         Set<ComplianceResult> results, ServerObjectRef entity, Exception error) {
      _logger.error("Failed to roll up the compliance results of {}", entity, error);
      // The error is only logged; it is not put into the rollup.
      RollupComplianceResult rollup = ComplianceResultFactory.createDefaultRollupComplianceResult(
            entity);
      rollup.setResult(results.toArray(new ComplianceResult[0]));
      return rollup;
   }

   /**
    * The subjects whose compliance can be checked: no error met while looking them up, a known
    * entity type and a profile associated.
    */
   public static Set<EntitySubject> getValidEntitySubjects(Set<EntitySubject> subjects) {
      // A subject with an error, no profile or an unknown entity type is left out, and
      // getComplianceResultForInvalidSubjects covers it.
      return subjects.stream().filter(subject -> subject.getErrorCause() == null
            && subject.getProfile() != null && isKnownObjectType(subject.getEntity()))
            .collect(Collectors.toSet());
   }

   private static boolean isKnownObjectType(ServerObjectRef entity) {
      for (ServerObjectRef.ObjectType type : ServerObjectRef.ObjectType.values()) {
         // The match is exact and case-sensitive; a null object type matches no constant and
         // counts as unknown.
         if (type.name().equals(entity.getObjectType())) {
            return true;
         }
      }
      return false;
   }

   /**
    * The subjects grouped by their profile.
    */
   public static Map<com.vmware.spbm.domain.policy.Profile, Set<EntitySubject>>
         aggregateSubjectByProfile(Set<EntitySubject> subjects) {
      // Collectors.groupingBy throws NullPointerException on a null profile, so pass only valid
      // subjects here.
      return subjects.stream().collect(Collectors.groupingBy(EntitySubject::getProfile,
            Collectors.toSet()));
   }

   /**
    * The results of the subjects that cannot be checked: unknown with the error met for those
    * with one, not applicable for the others (no profile or an unknown entity type).
    */
   public static Set<ComplianceResult> getComplianceResultForInvalidSubjects(
         Set<EntitySubject> subjects) {
      Set<ComplianceResult> results = new HashSet<>();
      for (EntitySubject subject : subjects) {
         // The error check comes first, so a subject with both an error and no profile gets
         // unknown, not notApplicable.
         if (subject.getErrorCause() != null) {
            results.addAll(constructComplianceResults(Collections.singleton(subject),
                  ComplianceStatus.unknown, subject.getErrorCause()));
         } else {
            results.addAll(constructComplianceResults(Collections.singleton(subject),
                  ComplianceStatus.notApplicable, null));
         }
      }
      return results;
   }

   /**
    * One result of the status per subject, for its profile; with an error the check failed and
    * the error (as a fault) is its cause.
    */
   public static Set<ComplianceResult> constructComplianceResults(Set<EntitySubject> subjects,
         ComplianceStatus status, Exception error) {
      Set<ComplianceResult> results = new HashSet<>();
      for (EntitySubject subject : subjects) {
         ComplianceResult result = ComplianceResultFactory.createComplianceResult(
               subject.getEntity(), subject.getProfile() == null ? null
                     : new ProfileId(subject.getProfile().getProfileId()), status);
         setTaskOutcome(result, error);
         results.add(result);
      }
      return results;
   }

   /**
    * An unknown result per entity whose check failed with the error.
    */
   public static Set<ComplianceResult> getErrorComplianceResultsForEntities(
         Set<ServerObjectRef> entities, Exception error) {
      Set<ComplianceResult> results = new HashSet<>();
      for (ServerObjectRef entity : entities) {
         ComplianceResult result = ComplianceResultFactory.createComplianceResult(entity, null,
               ComplianceStatus.unknown);
         setTaskOutcome(result, error);
         results.add(result);
      }
      return results;
   }

   private static void setTaskOutcome(ComplianceResult result, Exception error) {
      // The task status depends only on whether an error is given, not on the compliance status.
      // For example, unknown with no error is still success.
      result.setComplianceTaskStatus(error == null ? ComplianceTaskStatus.success.name()
            : ComplianceTaskStatus.failed.name());
      if (error != null) {
         result.setErrorCause(new Exception[] { ExceptionUtil.convertToFaultType(error,
               PBMFault.class) });
      }
   }

   /**
    * The profile of each of the entities that has a subject, by entity key.
    */
   public static Map<String, com.vmware.spbm.domain.policy.Profile> getAssociatedProfile(
         List<ServerObjectRef> entities, Map<String, EntitySubject> subjects) {
      // ConcurrentHashMap rejects null keys and values, so the profile check below and a non-null
      // entity key keep put from throwing. Entities without a subject are left out.
      Map<String, com.vmware.spbm.domain.policy.Profile> result = new ConcurrentHashMap<>();
      for (ServerObjectRef entity : entities) {
         EntitySubject subject = subjects.get(entity.getKey());
         if (subject != null && subject.getProfile() != null) {
            result.put(entity.getKey(), subject.getProfile());
         }
      }
      return result;
   }

   /**
    * The two results of one entity combined by the AND (all must hold) or OR (one must hold)
    * rules of the compliance table: status, task status, and the violated policies and error
    * causes of both.
    */
   public static ComplianceResult mergeComplianceResults(ComplianceResult first,
         ComplianceResult second, boolean isAnd) throws Exception {
      ComplianceTable table = ComplianceTable.getInstance();
      // The merged result takes its entity and profile from the first result only.
      ComplianceResult result = ComplianceResultFactory.createComplianceResult(first.getEntity(),
            first.getProfile(), ComplianceStatus.valueOf(table.computeComplianceStatus(
                  first.getComplianceStatus(), second.getComplianceStatus(), isAnd)));
      result.setComplianceTaskStatus(table.computeComplianceTaskStatus(taskStatusOf(first),
            taskStatusOf(second), isAnd));
      // Violated policies are kept only when the merged status is nonCompliant, and are dropped
      // otherwise even if an input had them.
      if (ComplianceStatus.nonCompliant.name().equals(result.getComplianceStatus())) {
         result.setViolatedPolicies(concat(first.getViolatedPolicies(),
               second.getViolatedPolicies(), PolicyStatus.class));
      }
      // Error causes of both results are kept, whatever the merged status.
      result.setErrorCause(concat(first.getErrorCause(), second.getErrorCause(),
            Exception.class));
      return result;
   }

   private static String taskStatusOf(ComplianceResult result) {
      // A missing task status counts as success, so the table is never given null.
      return result.getComplianceTaskStatus() != null ? result.getComplianceTaskStatus()
            : ComplianceTaskStatus.success.name();
   }

   @SuppressWarnings("unchecked")
   private static <T> T[] concat(T[] first, T[] second, Class<T> type) {
      // When one side is null, the other array is returned as is, not copied; both null gives
      // null.
      if (first == null || second == null) {
         return first == null ? second : first;
      }
      // Array.newInstance with the element class gives an array of that real type. For example, 2
      // and 3 entries give a new array of 5, with the first's entries before the second's.
      T[] result = (T[]) java.lang.reflect.Array.newInstance(type, first.length + second.length);
      System.arraycopy(first, 0, result, 0, first.length);
      System.arraycopy(second, 0, result, first.length, second.length);
      return result;
   }
}
