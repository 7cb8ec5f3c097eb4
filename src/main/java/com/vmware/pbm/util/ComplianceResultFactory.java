/*
 * Builds the compliance result objects returned by compliance checks: per-entity results stamped
 * with the current time, copies moved onto another entity, and rollups that merge many results for
 * one entity. createComplianceResults calls createComplianceResult once per subject. For a
 * non-compliant status it attaches PolicyStatus entries that constructViolatedPolicies builds
 * once. createRollupComplianceResult falls back to createDefaultRollupComplianceResult when there
 * is nothing to merge. The shared Dozer mapper copies results and converts domain capability
 * instances to their binding form.
 */
package com.vmware.pbm.util;

import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceTaskStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dozer.Mapper;

/**
 * Factory class for creating Compliance results
 */
public class ComplianceResultFactory {
   /**
    * String forms of the status enum, for callers that compare or store the status as text, as the
    * result objects do.
    */
   public static final String COMPLIANT =
         ComplianceStatus.compliant.toString();
   public static final String NOT_APPLICABLE =
         ComplianceStatus.notApplicable.toString();
   public static final String UNKNOWN =
         ComplianceStatus.unknown.toString();
   public static final String NON_COMPLIANT =
         ComplianceStatus.nonCompliant.toString();

   /**
    * Creates a ComplianceResult instance based on the given {@link ServerObjectRef}, {@link ProfileId},
    * and {@link ComplianceStatus}.
    */
   public static ComplianceResult createComplianceResult(ServerObjectRef serverObjectRef,
         ProfileId profileId, ComplianceStatus complianceStatus) {
      ComplianceResult complianceResult = new ComplianceResult();
      // The check time is the moment of construction, not the time the underlying check ran.
      complianceResult.setCheckTime(Calendar.getInstance());
      complianceResult.setComplianceStatus(complianceStatus.toString());
      complianceResult.setProfile(profileId);
      complianceResult.setEntity(serverObjectRef);
      return complianceResult;
   }

   /**
    * Creates a ComplianceResult instance from given {@link ComplianceResult} and a different
    * {@link ServerObjectRef}. None other than the {@link ServerObjectRef} of the compliance
    * result are changed.
    */
   public static ComplianceResult createComplianceResultWithSor(ComplianceResult cr,
         ServerObjectRef sor) {
      // Dozer maps into a new instance of the argument's runtime class, so a subclass stays a
      // subclass and the caller's object keeps its own entity.
      ComplianceResult complianceResult =
            DozerBeanMapperSingleton.getInstance().map(cr, cr.getClass());
      complianceResult.setEntity(sor);
      return complianceResult;
   }

   /**
    * Used when no results exist: the overall status is unknown, the task status is failed, the
    * result list is null, and the oldest check time is now.
    */
   public static RollupComplianceResult createDefaultRollupComplianceResult(
         ServerObjectRef serverObjectRef) {
      RollupComplianceResult rollupComplianceResult = new RollupComplianceResult();
      rollupComplianceResult.setOldestCheckTime(Calendar.getInstance());
      rollupComplianceResult.setOverallComplianceStatus(ComplianceResultFactory.UNKNOWN);
      rollupComplianceResult.setOverallComplianceTaskStatus(ComplianceTaskStatus.failed.name());
      rollupComplianceResult.setEntity(serverObjectRef);
      rollupComplianceResult.setResult(null);
      return rollupComplianceResult;
   }

   /**
    * Creates a RollupComplianceResult instance for the given {@link ComplianceResult}s
    * and {@link ServerObjectRef}.
    */
   public static RollupComplianceResult createRollupComplianceResult(
         ComplianceResult[] results, ServerObjectRef serverObjectRef) {

      RollupComplianceResult rollupComplianceResult = null;
      if (results == null || results.length == 0) {
         // If no compliance results present at all, set result to null.
         rollupComplianceResult = createDefaultRollupComplianceResult(serverObjectRef);
      } else {
         // The HashSet drops entries that are equal under ComplianceResult.equals before merging.
         Set<ComplianceResult> complianceResultSet = Sets.newHashSet(results);
         try {
            rollupComplianceResult =
                  ComplianceUtil.mergeRollUpComplianceResults(complianceResultSet,
                        serverObjectRef);
         } catch (Exception e) {
            // Any exception from the merge, checked or not, becomes an unknown rollup built from
            // the same set and the exception, so this method does not propagate merge failures.
            rollupComplianceResult =
                  ComplianceUtil.constructUnknownRollupComplianceResult(complianceResultSet,
                        serverObjectRef, e);
         }
      }
      return rollupComplianceResult;
   }

   /**
    * Creates a set of ComplianceResult instances for the given set of {@link EntitySubject}s
    * and the {@link ComplianceStatus}.
    */
   public static Set<ComplianceResult> createComplianceResults(Set<EntitySubject> subjects,
         ComplianceStatus status, Set<CapabilityInstance> capInstances) {
      // The violated-policy array is built once, and the same array instance is shared by every
      // result this call creates.
      PolicyStatus[] violatedPolicies =
            status.equals(ComplianceStatus.nonCompliant) ? constructViolatedPolicies(
                  capInstances) : null;
      Set<ComplianceResult> compliaceResults = new HashSet<ComplianceResult>(subjects.size());
      ComplianceResult compliance = null;
      for (EntitySubject subject : subjects) {
         compliance = createComplianceResult(subject.getEntity(),
               new ProfileId(subject.getProfile().getProfileId()), status);
         if (status.equals(ComplianceStatus.nonCompliant)) {
            // Other statuses leave violated policies unset, so for compliant or unknown results
            // capInstances is never read.
            compliance.setViolatedPolicies(violatedPolicies);
         }
         compliaceResults.add(compliance);
      }
      return compliaceResults;
   }

   /**
    * Produces one PolicyStatus per capability instance, with only the expected value filled, in
    * the set's iteration order; an empty set gives an empty array.
    */
   public static PolicyStatus[] constructViolatedPolicies(Set<CapabilityInstance> capInstances) {
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      List<PolicyStatus> violatedPolicies = new ArrayList<PolicyStatus>();
      PolicyStatus violatedPolicy = null;

      for (CapabilityInstance instance : capInstances) {
         violatedPolicy = new PolicyStatus();
         violatedPolicy.setExpectedValue(mapper.map(instance,
               com.vmware.vim.binding.pbm.capability.CapabilityInstance.class));
         violatedPolicies.add(violatedPolicy);
      }
      return violatedPolicies.toArray(new PolicyStatus[violatedPolicies.size()]);
   }
}
