/*
 * Service instance content returns one about info block plus references to the session, profile,
 * capability metadata, compliance, placement and replication managers. A client keeps these
 * references to reach each manager.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The content of the service instance: the about info and the references of the managers a
 * client calls.
 */
public class ServiceInstanceContent extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The fields are public and have no setters, so they are filled by direct assignment. Only
    * aboutInfo carries data; the rest are references to managed objects that must be resolved
    * before they can be called.
    */
   public AboutInfo aboutInfo;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference profileManager;
   public ManagedObjectReference capabilityMetadataManager;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference placementSolver;
   public ManagedObjectReference replicationManager;

   public AboutInfo getAboutInfo() {
      return aboutInfo;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }

   public ManagedObjectReference getCapabilityMetadataManager() {
      return capabilityMetadataManager;
   }

   public ManagedObjectReference getComplianceManager() {
      return complianceManager;
   }

   public ManagedObjectReference getPlacementSolver() {
      return placementSolver;
   }

   public ManagedObjectReference getReplicationManager() {
      return replicationManager;
   }
}
