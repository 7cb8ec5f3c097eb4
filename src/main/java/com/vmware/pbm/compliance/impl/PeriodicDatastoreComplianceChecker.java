/*
 * Periodically asks the compliance service to compute compliance for each non-vSAN object storage
 * datastore returned by the vCenter query. getTaskDetails supplies a scheduled submit type
 * together with an initial delay and a polling period read from properties. run performs one pass
 * over the datastores. Both services must be set through the setters before run is called.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskDetails;
import com.vmware.vim.storage.common.task.TaskScheduler;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;

public class PeriodicDatastoreComplianceChecker implements TaskScheduler.ScheduledRunnable {

   private static final Logger _logger = SPSLoggerFactory
         .getLogger(PeriodicDatastoreComplianceChecker.class);

   /**
    * Defaults passed to the property lookups below: the first run comes after one hour and later
    * runs every eight hours.
    */
   private static final Duration DEFAULT_DS_COMPLIANCE_CHECKER_INITIAL_DELAY =
      Duration.ofHours(1);
   private static final Duration DEFAULT_DS_COMPLIANCE_CHECKER_POLLING_PERIOD =
      Duration.ofHours(8);

   private ComplianceService _complianceService;
   private VcQuery _vcQuery;

   public void setComplianceService(ComplianceService complianceService) {
      this._complianceService = complianceService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this._vcQuery = vcQuery;
   }

   @Override
   public void run() {
      List<String> datastoreMoIds = null;
      datastoreMoIds = _vcQuery.getAllNonVsanObjectStorageDatastores();

      _logger.debug("Starting compliance check for datastores: {}", datastoreMoIds);
      for (String datastoreMoId : datastoreMoIds) {
         // Each datastore has its own try block, so a failure for one is logged and the loop goes
         // on with the rest.
         try {
            _complianceService.computeCompliance(datastoreMoId);
         } catch (Exception e) {
            _logger.error(
                  "Error occurred while scheduling compliance check for datastore: {}",
                  datastoreMoId, e);
         }
      }
      _logger.debug("Completed spawning compliance check tasks for datastores: {}",
            datastoreMoIds);
   }

   @Override
   public TaskDetails getTaskDetails() {

      Duration dsComplianceCheckerInitialDelay = Properties.getInstance()
            .getDurationProperty("pbm.complianceCheckerInitialDelay",
                  DEFAULT_DS_COMPLIANCE_CHECKER_INITIAL_DELAY);
      Duration dsComplianceCheckerPollingPeriod = Properties.getInstance()
            .getDurationProperty("pbm.complianceCheckerPollingPeriod",
                  DEFAULT_DS_COMPLIANCE_CHECKER_POLLING_PERIOD);

      // A zero period is logged as a single run. With the defaults, the message reads every 28800
      // seconds after 3600 seconds.
      _logger.info("DS Compliance checker scheduled to run {} after {} seconds.",
            dsComplianceCheckerPollingPeriod.getSeconds() == 0 ? "once"
                  : String.format("every %s seconds",
                        dsComplianceCheckerPollingPeriod.getSeconds()),
            dsComplianceCheckerInitialDelay.getSeconds());

      return new TaskDetails(TaskSubmitType.SCHEDULED, "PDSCChecker",
                  dsComplianceCheckerInitialDelay, dsComplianceCheckerPollingPeriod);
   }
}
