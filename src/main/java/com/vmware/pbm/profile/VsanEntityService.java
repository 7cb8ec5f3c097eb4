package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Applies storage policies to vSAN objects.
 */
public interface VsanEntityService {
   /** One status per spec, in their order. */
   List<AssociateAndApplyPolicyStatus> associateAndApplyVsanEntities(
         AssociateAndApplyProfileSpec[] specs);

   /**
    * Applies the profile of each disk or first class disk (its query result) to the vSAN objects
    * of its snapshot chain, with the spec given for the profile; the outcomes by profile id.
    */
   Map<String, ApplyProfileOutcome> applyProfileToSnapshotDisks(Collection<ServerObjectRef> entities,
         Map<String, QueryProfileResult> entityToProfileResult,
         Map<String, DefinedProfileSpec> profileIdToSpec);
}
