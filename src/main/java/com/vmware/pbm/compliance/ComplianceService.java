package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.Collection;
import java.util.List;

/**
 * An internal service interface that exposes
 * capabilities to compute, maintain and update the compliance table and alarm.
 */
public interface ComplianceService
{
   /**
    * Update all compliance results for the given profile that are out of
    * date due to one of their profile-hierarchy parents changed.
    *
    * This is only used by AssociateAndApplyProfile & DissociateProfile
    * workflows to update the compliance of the "immediate" entities
    * that the given profile is being associated or dissociated.
    * From those who were associated via profile-hierarchy, the PBM-service
    * only updates the "immediate" entities, and lets SPBM explicitly update
    * the rest of the entities' compliances
    * (i.e. via "UpdateEntitiesInComplianceResults").
    *
    * @param profileId
    *      the profile changed
    * @throws ProfileStorageFault
    *      on failed operations
    */
   void updateOutOfDateComplianceResults(ProfileId profileId)
         throws InvalidArgument, ProfileStorageFault;

   /**
    * Update all the compliance results for the given profiles if their
    * hierarchical profile parents' compliance changed.
    *
    * @param profileId
    *      an array of profiles
    * @throws ProfileStorageFault
    *      on failed operations
    */
   void updateOutOfDateComplianceResults(ProfileId[] profileId)
         throws InvalidArgument, ProfileStorageFault;

   /**
    * Clear the compliance status for the entities that have no dependency
    * on the profile in focus.
    * Also persist cache to Database for better performance in SPS.
    *
    * @param entityList
    *      a list of entities whose status is being cleared
    * @param profileIdInFocus
    *      the profile ID which needs to clear compliance
    */
   void clearComplianceStatus(List<ServerObjectRef> entityList,
                               ProfileId profileIdInFocus);

   /**
    * Compute the compliance result and update Database and
    * memory caches asynchronously.
    *
    * @param entities
    *      the entities being associated with the profile in focus
    * @param profileIdInFocus
    *      the profile being associated with the entities in focus
    */
   void updateComplianceOnAssociate(Collection<ServerObjectRef> entities,
                               ProfileId profileIdInFocus);


   /**
    * Invokes the method to actually compute compliance.
    * Cannot do it on the same thread which has the CheckCompliance call
    * since that will require the same lock which is being held by the thread.
    *
    * @param entities
    *      the entities that were not profile compliant from core VC
    */
   void invokeCheckCompliance(ServerObjectRef[] entities);

   /**
    * Subscribes to the AlarmStatusChangedEvent on the rootFolder to start
    * listening to compliance events from VC. This will be invoked when the
    * service receives the initial config event or when a new root folder
    * connects to the service.
    */
   void restartComputeCompliance();

   /**
    * Handle AlarmStatusChangedEvent messages out of VC.
    *
    * @param entityMor
    *      the ManagedObjectReference for the VM or host represented by the
    *      AlarmStatusChangedEvent message
    */
   void processComplianceAlarm(ServerObjectRef entityMor);

   /**
    * Invoked whenever an alarm status changed event gets filtered out.
    * It will return immediately if the inPlacementEntities list is empty.
    * @param cause
    *    entity filtered out cause
    */
   void computeCompliance(String cause);

   /**
    * Generate an unknown compliance result to fill out the time slot until
    * the profile update time.
    * This is invoked when apply profile is called for a profile that is not
    * a disk profile.
    *
    * @param entity
    * @param prof
    */
   void markUnknownComplianceIfNeeded(ServerObjectRef entity,
                             ProfileId prof);


   /**
    * Generate an unknown compliance result to fill out the time slot until
    * the profile update time.
    * This is invoked when apply profile is called for a profile that is not
    * a disk profile.
    *
    * @param entityList
    * @param profileId
    */
   void markUnknownComplianceIfNeeded(List<ServerObjectRef> entityList,
                             ProfileId profileId);


   /**
    * Save the rollup compliance results to db and cache.
    * (The rollup compliance results should come from vc compliance update
    * workflow.)
    *
    * @param results
    */
   void saveRollupComplianceResults(List<RollupComplianceResult> results);
}
