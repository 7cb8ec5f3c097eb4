/*
 * Deletes the stored compliance results of vSAN entities that have a result not marked out of
 * date. patch reads every compliance result, logs their entity keys, and keeps the entries whose
 * status is anything but outOfDate. It then asks Entity.getVsanEntities, using the injected
 * VcQuery and FcdManager, which of those entities are vSAN, and passes their ids to
 * deleteComplianceResults. The BatchLogger must be set through its setter before patch runs.
 * Failures are not caught here and reach the caller as thrown.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.google.common.collect.Sets;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.logging.BatchLogger;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Clears the persisted compliance results of vSAN entities whose compliance is not out of date.
 */
public class VsanCompliancePatchAction extends AbstractPatchAction {

   private static final Logger logger = SPSLoggerFactory.getLogger(VsanCompliancePatchAction.class);

   /**
    * Passed to each batchLogger call as the batch size used when logging large key sets.
    */
   private static final int COMPLIANCEKEYS_LOGGING_BATCH_SIZE = 5000;

   private BatchLogger batchLogger;

   @Autowired
   private PersistenceManager persistenceManager;
   @Autowired
   private VcQuery vcQuery;
   @Autowired
   private FcdManager fcdManager;

   public VsanCompliancePatchAction(PatchVersion patchVersion) {
      super(patchVersion);
   }

   public void setBatchLogger(BatchLogger batchLogger) {
      this.batchLogger = batchLogger;
   }

   @Override
   public void patch() {
      List<ComplianceResult> dbComplianceResults = persistenceManager
         .getAllComplianceResultsByPagination();

      Set<String> dbEntityKeys = dbComplianceResults.stream()
                                     .map(cr -> cr.getEntity().getKey())
                                     .collect(Collectors.toSet());
      batchLogger.log("DB Compliance result data", dbEntityKeys, COMPLIANCEKEYS_LOGGING_BATCH_SIZE);

      // Status is compared as a string against the enum's name, so any status other than outOfDate
      // counts as in sync; entity references are kept because getVsanEntities needs them.
      final List<ServerObjectRef> inSyncEntitySors = dbComplianceResults.stream()
                                                        .filter(cr -> !cr.getComplianceStatus().
                                                                 equals(ComplianceResult.ComplianceStatus.outOfDate.toString()))
                                                        .map(cr -> cr.getEntity())
                                                        .collect(Collectors.toList());
      Set<String> inSyncEntityKeys = inSyncEntitySors.stream().map(sor -> sor.getKey())
                                                     .collect(Collectors.toSet());
      // Logged keys are entities with no in-sync result; for example, an entity with one outOfDate
      // result and one compliant result is not in this set and remains a deletion candidate.
      batchLogger.log("DB Compliance result data which are OutOfDate and skipped deletion",
                       Sets.difference(new HashSet<>(dbEntityKeys), new HashSet<>(inSyncEntityKeys)),
                       COMPLIANCEKEYS_LOGGING_BATCH_SIZE);

      Set<Entity> vSanEntities = Entity.getVsanEntities(inSyncEntitySors, vcQuery, fcdManager);
      Set<String> vSanEntityIds = vSanEntities.stream().map(e -> e.getEntityId()).collect(Collectors.toSet());
      batchLogger.log("vSAN compliance DB data to be cleared", vSanEntityIds,
                       COMPLIANCEKEYS_LOGGING_BATCH_SIZE);

      // Only ids of entities classified as vSAN reach this call, so results of other entities stay
      // stored.
      persistenceManager.deleteComplianceResults(vSanEntityIds);

      logger.info("vSAN compliance DB data cleared successfully");

      printPatchInfo();
   }
}
