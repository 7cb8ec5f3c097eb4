/*
 * Runs as a scheduled task that finds stored FCD records whose UUIDs VC no longer reports and
 * removes their associations through the profile manager. getTaskDetails gives the scheduler the
 * delay and interval read from properties when the class loads. run lists every stored FCD from
 * the FCD manager and every FCD UUID that VC reports through the helper, then subtracts the second
 * set from the first. The ids that remain become delete operations sent in one
 * reconfigEntityAssociations call. The three setter-injected collaborators must be set before run
 * is called, and run records the number of stale ids in the result summary.
 */
package com.vmware.pbm.fcd;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.util.FcdUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.FcdDeleteOp;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.SingleResultSummary;
import com.vmware.vim.storage.common.task.TaskDetails;
import com.vmware.vim.storage.common.task.TaskScheduler;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class processes all stored FCDs and does a clean up to remove stale FCD records
 * that no longer exist in VC.
 */
public class StaleFcdAssociationCleanup implements TaskScheduler.ScheduledRunnable {
   private static final Logger logger =
         SPSLoggerFactory.getLogger(StaleFcdAssociationCleanup.class);

   /**
    * Both durations are read once in the static block below; a zero interval means the task runs
    * only once, as getTaskDetails logs.
    */
   private static final Duration INITIAL_DELAY;
   private static final Duration DEFAULT_INTERVAL;

   private final static String SHORT_OP_NAME = "SFAC";

   /**
    * Receives the stale count after each successful listing and is handed to the time counter in
    * run, so the timing log can report it.
    */
   private final SingleResultSummary<Integer> resultSummary = SingleResultSummary
         .createProcessedResultSummary("FCD association");

   private final FcdHelper fcdHelper;
   /**
    * These three are set by the setters below after construction, and run needs all of them to be
    * non-null.
    */
   private VcQuery vcQuery;
   private FcdManager fcdManager;
   private ProfileManager profileManager;

   static {
      Properties props = Properties.getInstance();

      // Missing properties default to zero seconds, so with no configuration the task starts
      // immediately and runs once.
      INITIAL_DELAY = props.getDurationProperty(
            "pbm.fcd.staleAssociationCleanup.initialDelayInSeconds", Duration.ofSeconds(0));
      DEFAULT_INTERVAL = props.getDurationProperty(
            "pbm.fcd.staleAssociationCleanup.intervalInSeconds", Duration.ofSeconds(0));
   }

   /**
    * Each setter rejects null with an IllegalArgumentException, so a failed injection shows up
    * when the bean is wired rather than as a NullPointerException inside run.
    */
   @Autowired
   public void setFcdManager(FcdManager fcdManager) {
      Preconditions.checkArgument(fcdManager != null, "fcdManager cannot be null");
      this.fcdManager = fcdManager;
   }

   @Autowired
   public void setVcQuery(VcQuery vcQuery) {
      Preconditions.checkArgument(vcQuery != null, "vcQuery cannot be null");
      this.vcQuery = vcQuery;
   }

   @Autowired
   public void setProfileManager(ProfileManager profileManager) {
      Preconditions.checkArgument(profileManager != null, "profileManager cannot be null");
      this.profileManager = profileManager;
   }

   /**
    * The helper is the only constructor argument, so it can be final, unlike the three
    * setter-injected collaborators.
    */
   public StaleFcdAssociationCleanup(FcdHelper fcdHelper) {
      Preconditions.checkArgument(fcdHelper != null, "fcdHelper cannot be null");
      this.fcdHelper = fcdHelper;
   }

   @Override
   public void run() {
      /*
       * Catch exceptions and log them
       */
      try (SimpleTimeCounter stc = new SimpleTimeCounter(StaleFcdAssociationCleanup.class.getSimpleName(), logger,
            Level.INFO, resultSummary, null)) {
         // Any exception from the listing, including the RuntimeException the helper throws when a
         // datastore query fails, is logged by the catch below and not propagated, and then no
         // count is recorded.
         final int processedFcdsCount = processAndCleanupStaleFcds();
         resultSummary.setResultValue(processedFcdsCount);
      } catch (Exception e) {
         logger.error("Error occured while cleaning up stale FCD data.", e);
      }
   }

   @Override
   public TaskDetails getTaskDetails() {
      // For example, an interval of 0 logs "run once after 0 seconds", while an interval of 3600
      // logs "run every 3600 seconds after" followed by the initial delay.
      logger.info("Stale FCD association cleanup scheduled to run {} after {} seconds.",
            (DEFAULT_INTERVAL.getSeconds() == 0) ? "once" :
               String.format("every %s seconds", DEFAULT_INTERVAL.getSeconds()),
            INITIAL_DELAY.getSeconds());
      return new TaskDetails(TaskSubmitType.SCHEDULED, SHORT_OP_NAME, INITIAL_DELAY, DEFAULT_INTERVAL);
   }

   /**
    * Identify and clean up FCDs that don't exist in VC anymore.
    */
   private int processAndCleanupStaleFcds() {
      final Collection<FcdInfo> allStoredFcds = fcdManager.getAllFcds();

      // A null or empty store returns 0 before VC is queried, so nothing is compared or deleted.
      if (allStoredFcds != null && !allStoredFcds.isEmpty()) {
         final Collection<String> allFcdsInDB =
               FcdUtils.getFcdIdToFcdInfo(allStoredFcds).keySet();
         // VC UUIDs are converted to strings so they can be compared with the string keys of the
         // stored records.
         final Collection<String> allFcdsInVC = getFcdId(fcdHelper.getAllFcdsInVc());

         // Remove all FCDs in VC from all fcds in DB to get list of FCDs that should be cleaned.
         allFcdsInDB.removeAll(allFcdsInVC);

         // For example, with A, B and C stored and only A and C in VC, B alone is left, and one
         // delete operation is sent.
         if (!allFcdsInDB.isEmpty()) {
            cleanUpStaleFcdData(allFcdsInDB);
         }
         // This is the number of stale FCDs found, not the number stored. It is returned even when
         // the cleanup call failed, because cleanUpStaleFcdData logs its errors and does not
         // rethrow them.
         return allFcdsInDB.size();
      }
      logger.debug("[processAndCleanupStaleFcds] No stored FCDs found. Stale cleanup not needed.");
      return 0;
   }

   /**
    * Clean up the stale data associated with input FCDs that have been deleted in VC.
    * Uses the PM API (reconfigEntityAssociations) with FCD delete operations.
    *
    * @param fcdIdsToBeDeleted UUIDs of the FCDs whose data is removed
    */
   private void cleanUpStaleFcdData(Collection<String> fcdIdsToBeDeleted) {
      Collection<FcdDeleteOp> deleteOps = new ArrayList<>(fcdIdsToBeDeleted.size());
      // Each delete operation addresses its FCD by UUID as a virtualDiskUUID reference in this VC
      // instance.
      String vcUuid = vcQuery.getVcUuid();

      for (String fcdUuid : fcdIdsToBeDeleted) {
         final ServerObjectRef sor =
               ServerObjectRefUtils.getServerObjectRef(fcdUuid, ServerObjectRef.ObjectType.virtualDiskUUID.name(),
                     vcUuid);

         deleteOps.add(new FcdDeleteOp(sor, null));
      }
      // The profile manager call completes through this future. get blocks until it finishes and
      // rethrows any failure, which the catch below logs instead of passing it to run.
      Future<Void> future = new ClientFutureImpl();

      try (SimpleTimeCounter stc = new SimpleTimeCounter("cleanUpStaleFcdData", logger, Level.DEBUG)) {
         profileManager.reconfigEntityAssociations(
               deleteOps.toArray(new FcdDeleteOp[deleteOps.size()]), future);

         future.get();
         logger.debug("[cleanUpStaleFcdData] Successfully cleaned up stale data for {} FCDs.", fcdIdsToBeDeleted);
      } catch (Exception e) {
         logger.error("[cleanUpStaleFcdData] Exception occurred while cleaning up stale FCD.", e);
      }
   }

   /**
    * Null or empty input yields an immutable empty list. Otherwise each UUID becomes its canonical
    * lowercase hyphenated string, the form compared against the stored keys.
    */
   private Collection<String> getFcdId(Collection<UUID> fcdUuids) {
      if (fcdUuids == null || fcdUuids.isEmpty()) {
         return Collections.emptyList();
      }
      final Collection<String> fcdIds = new ArrayList<>(fcdUuids.size());

      for (UUID fcdUuid : fcdUuids) {
         fcdIds.add(fcdUuid.toString());
      }
      return fcdIds;
   }

}
