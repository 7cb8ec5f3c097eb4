/*
 * Polls the tag service on a fixed schedule for tag association changes on Datastore objects and
 * passes the ids of affected datastores to the registered listeners. schedule hands an inner
 * Runnable to a TaskScheduler with a five-minute initial delay and a period read from
 * configuration, twenty seconds by default. Each run asks the TagManager for associations newer
 * than the last seen generation, converts their object URIs to datastore ids, removes duplicates,
 * and calls every listener for every id. The generation watermark lives in the single task
 * instance created per schedule call and carries over between runs.
 */
package com.vmware.pbm.qs.listener;

import com.google.common.base.Preconditions;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.dataservice.tagging.TagAssociationInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.task.SingleResultSummary;
import com.vmware.vim.storage.common.task.TaskDetails;
import com.vmware.vim.storage.common.task.TaskScheduler;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.net.URI;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Periodically polls the Tag Service for tag changes on datastores and
 * notifies the registered listeners.
 */
public class DatastoreTagChangePoller {
   private static final Logger logger = SPSLoggerFactory.getLogger(DatastoreTagChangePoller.class);

   /**
    * Called in list order for each changed datastore; the list is used as passed and is never
    * copied or null-checked.
    */
   private List<DatastoreTagChangeListener> listeners;
   private final QsClientManager qsClientManager;

   // initial startup delay
   private static Duration INITIAL_DELAY = Duration.ofMinutes(5);
   // period between polls
   private static Duration DEFAULT_FREQUENCY = Duration.ofSeconds(20);

   public DatastoreTagChangePoller(List<DatastoreTagChangeListener> listeners, QsClientManager qsClientManager) {
      // The client manager is used on every run to fetch the TagManager, so a null value is
      // rejected here rather than failing inside the scheduled task.
      Preconditions.checkNotNull(qsClientManager, "qsClientManager");
      this.listeners = listeners;
      this.qsClientManager = qsClientManager;
   }

   public void schedule(TaskScheduler scheduler) {
      Preconditions.checkArgument(scheduler != null, "scheduler cannot be null");
      // Each call creates a new task with its own generation watermark, so scheduling twice would
      // poll twice and notify listeners twice.
      scheduler.scheduleTask(new DatastoreTagChangePollTask(), getTaskDetails());
   }

   private TaskDetails getTaskDetails() {
      // The period comes from the property key "pbm.tagSevicePollingPeriod", spelled exactly as
      // written here, with DEFAULT_FREQUENCY used when it is not set.
      Duration pollFrequency = Properties.getInstance().getDurationProperty(
         "pbm.tagSevicePollingPeriod", DEFAULT_FREQUENCY);
      logger.info("Datastore tag change poll job to run every {} secs with initial delay of {} secs",
         pollFrequency.getSeconds(), INITIAL_DELAY.getSeconds());

      return new TaskDetails(TaskSubmitType.POLLER, "DTCPoller", INITIAL_DELAY, pollFrequency);
   }

   /**
    * Fetches tag associations on Datastore entities from the Tag Service and
    * notifies listeners if at least one tag has changed on a datastore.
    */
   class DatastoreTagChangePollTask implements Runnable {

      /**
       * Records the max generation we've seen from the Tag Service, starting at 0.
       */
      private long lastSeenGeneration = 0;
      /**
       * Records how many associations the latest run received, for the timing summary that
       * SimpleTimeCounter logs when the try block closes.
       */
      private final SingleResultSummary<Integer> resultSummary =
         SingleResultSummary.createProcessedResultSummary("TagAssociationInfo");

      @Override
      public void run() {
         // Local copy so the watermark is raised only after notification; on failure before that
         // point the next run fetches the same changes again.
         long maxGeneration = lastSeenGeneration;
         try (SimpleTimeCounter counter =
                 new SimpleTimeCounter("DatastoreTagChangePoller", logger, Level.INFO, resultSummary, null)) {

            final TagManager tagManager = qsClientManager.getTagManager();
            // The TagManager is fetched on every run rather than cached, and a null one raises an
            // exception that the catch below logs.
            Preconditions.checkNotNull(tagManager, "tagManager");

            // Only associations on objects of type "Datastore" in the "urn:vim25" namespace are
            // requested, filtered by the current watermark.
            final TagAssociationInfo[] associations =
               tagManager.getModifiedTagAssociations(
                  new QNameImpl("urn:vim25", "Datastore"), lastSeenGeneration);

            // A null result is treated as no changes, which leaves the watermark unchanged and
            // records a count of 0.
            final int count = associations != null ? associations.length : 0;
            if (count != 0) {
               // A set ensures a datastore with several changed tags in one batch is reported to
               // listeners only once.
               final Set<String> datastoreIds = new HashSet<>(associations.length);
               for (final TagAssociationInfo assoc : associations) {
                  final long gen = assoc.getGenerationNumber();
                  // The watermark becomes the highest generation in the batch, e.g. from 40 with
                  // generations 42, 45 and 41 it ends at 45.
                  maxGeneration = ((gen > maxGeneration) ? gen : maxGeneration);
                  final URI datastoreUri = assoc.getObjectId();
                  if (datastoreUri != null) {
                     // Associations with no object URI or a URI that yields no managed object id
                     // still raise the generation but notify no one.
                     final String datastoreId = PBMUtils.uriToMoid(datastoreUri.toString());
                     if (datastoreId != null) {
                        datastoreIds.add(datastoreId);
                     }
                  }
               }

               if (!datastoreIds.isEmpty()) {
                  logger.info("Notifying tag changes between generations {} and {} in datastores: {}",
                     lastSeenGeneration, maxGeneration, datastoreIds);
               }
               for (String datastoreId : datastoreIds) {
                  for (DatastoreTagChangeListener listener : listeners) {
                     try {
                        // Errors are caught per listener and per datastore, so one failing
                        // listener neither stops the others nor blocks the watermark update.
                        listener.datastoreTagChangeAction(datastoreId);
                     } catch (Exception e) {
                        logger.warn("Datastore tag change notification error", e);
                     }
                  }
               }
               // Advance the generation only after all listeners have been notified
               lastSeenGeneration = maxGeneration;
            }

            // Runs only when no exception was thrown above, so a failed run keeps the previous
            // count.
            resultSummary.setResultValue(count);
         } catch (Throwable e) {
            // Log and ignore any error so the poller keeps running
            logger.error("Ignoring error: ", e);
         }
      }
   }
}
