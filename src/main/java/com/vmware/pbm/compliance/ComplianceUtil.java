package com.vmware.pbm.compliance;

import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that build and sort the entity subjects of compliance checks.
 */
public final class ComplianceUtil {

   private ComplianceUtil() {
   }

   /**
    * A subject for the entity that carries only the error met while looking it up: no storage,
    * namespace or profile.
    */
   public static EntitySubject getErrorEntitySubject(ServerObjectRef entity, Exception error) {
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
         result.put(complianceResult.getEntity().getKey(), complianceResult);
      }
      return result;
   }
}
