package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Whether a policy was applied to an entity, and the fault when it was not.
 */
public class AssociateAndApplyPolicyStatus extends DataObject {
   private static final long serialVersionUID = 1L;

   /** The outcomes of applying a policy. */
   public enum PolicyStatus {
      success,
      failed,
      invalid
   }

   private ServerObjectRef entity;
   /**
    * A String, not a PolicyStatus, so nothing checks it; compare it against PolicyStatus names
    * such as success.
    */
   private String status;
   /**
    * Meant to be set only when the policy was not applied.
    */
   private Exception fault;

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   /** A PolicyStatus name. */
   public String getStatus() {
      return status;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}
