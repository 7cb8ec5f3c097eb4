package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/**
 * The outcome of a compliance check of one entity against its profile: when it was checked, the
 * compliance and task status (names of the nested enums), whether the profile changed since, and
 * the faults met. Every field has a getter and a setter, so a bean mapper copies it whole.
 */
public class ComplianceResult extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Compliance of an entity with its profile.
    */
   public enum ComplianceStatus {
      compliant,
      nonCompliant,
      unknown,
      notApplicable,
      outOfDate
   }

   /**
    * State of the compliance check itself.
    */
   public enum ComplianceTaskStatus {
      success,
      failed
   }

   private Calendar checkTime;
   private ServerObjectRef entity;
   private ProfileId profile;
   /**
    * Both statuses are strings and not enums. Compare them with ComplianceStatus.x.name() or
    * ComplianceTaskStatus.x.name().
    */
   private String complianceTaskStatus;
   private String complianceStatus;
   /**
    * This is a primitive, so it defaults to false when never set.
    */
   private boolean mismatch;
   private Exception[] errorCause;
   private PolicyStatus[] violatedPolicies;

   /**
    * Returns the stored Calendar itself, so changing it changes this result's check time.
    */
   public Calendar getCheckTime() {
      return checkTime;
   }

   public void setCheckTime(Calendar checkTime) {
      this.checkTime = checkTime;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }

   public String getComplianceTaskStatus() {
      return complianceTaskStatus;
   }

   public void setComplianceTaskStatus(String complianceTaskStatus) {
      this.complianceTaskStatus = complianceTaskStatus;
   }

   public String getComplianceStatus() {
      return complianceStatus;
   }

   public void setComplianceStatus(String complianceStatus) {
      this.complianceStatus = complianceStatus;
   }

   public boolean isMismatch() {
      return mismatch;
   }

   public void setMismatch(boolean mismatch) {
      this.mismatch = mismatch;
   }

   public Exception[] getErrorCause() {
      return errorCause;
   }

   public void setErrorCause(Exception[] errorCause) {
      this.errorCause = errorCause;
   }

   public PolicyStatus[] getViolatedPolicies() {
      return violatedPolicies;
   }

   public void setViolatedPolicies(PolicyStatus[] violatedPolicies) {
      this.violatedPolicies = violatedPolicies;
   }
}
