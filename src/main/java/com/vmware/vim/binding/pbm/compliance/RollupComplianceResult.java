package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/**
 * The compliance of an entity (a VM) rolled up over the results of its parts: the overall status
 * and task status, the oldest check time, and whether any profile changed since.
 */
public class RollupComplianceResult extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * There is only a setter. Nothing here computes it from the check times in result.
    */
   private Calendar oldestCheckTime;
   private ServerObjectRef entity;
   /**
    * Setting result does not recompute these statuses or profileMismatch. Each setter only assigns
    * its own field.
    */
   private String overallComplianceStatus;
   private String overallComplianceTaskStatus;
   private ComplianceResult[] result;
   /**
    * This is a primitive, so it defaults to false.
    */
   private boolean profileMismatch;

   public void setOldestCheckTime(Calendar oldestCheckTime) {
      this.oldestCheckTime = oldestCheckTime;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public void setOverallComplianceStatus(String overallComplianceStatus) {
      this.overallComplianceStatus = overallComplianceStatus;
   }

   public void setOverallComplianceTaskStatus(String overallComplianceTaskStatus) {
      this.overallComplianceTaskStatus = overallComplianceTaskStatus;
   }

   public ComplianceResult[] getResult() {
      return result;
   }

   public void setResult(ComplianceResult[] result) {
      this.result = result;
   }

   public boolean isProfileMismatch() {
      return profileMismatch;
   }

   public void setProfileMismatch(boolean profileMismatch) {
      this.profileMismatch = profileMismatch;
   }
}
