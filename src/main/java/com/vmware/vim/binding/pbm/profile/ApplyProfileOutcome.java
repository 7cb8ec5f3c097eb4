package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The outcome of applying one profile: the status of each entity it was applied to, or the fault
 * that stopped it.
 */
public class ApplyProfileOutcome extends DataObject {
   private static final long serialVersionUID = 1L;

   private ProfileId profileId;
   /**
    * Kept but has no getter; the entities are read back through each status instead.
    */
   private ServerObjectRef[] entities;
   private AssociateAndApplyPolicyStatus[] status;
   /**
    * Per the class contract, this is set instead of per-entity statuses when applying the profile
    * stopped.
    */
   private Exception fault;

   public ApplyProfileOutcome() {
   }

   public ApplyProfileOutcome(ProfileId profileId, ServerObjectRef[] entities,
         AssociateAndApplyPolicyStatus[] status, Exception fault) {
      this.profileId = profileId;
      this.entities = entities;
      this.status = status;
      this.fault = fault;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public AssociateAndApplyPolicyStatus[] getStatus() {
      return status;
   }

   public Exception getFault() {
      return fault;
   }
}
