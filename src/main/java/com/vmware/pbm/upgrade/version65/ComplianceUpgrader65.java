/*
 * Moves the per-entity compliance results held inside 6.5 rollup records into the compliance
 * store. upgrade reads all versioned rollups through the inherited sourceReader, unwraps them into
 * plain objects and stops early if there are none. Otherwise transferRollupToCompliance gathers
 * entity keys and results, deletes those rollups through destinationWriter, then deletes and
 * reinserts the results in the store.
 */
package com.vmware.pbm.upgrade.version65;

import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Moves rollup compliance data into the compliance store when upgrading from 6.5.
 */
public class ComplianceUpgrader65 extends VersionUpgrader65 {
   private static final Logger log =
         SPSLoggerFactory.getLogger(ComplianceUpgrader65.class);

   private ComplianceStore complianceStore;

   public ComplianceUpgrader65(UpgradeBeanProvider upgradeBeanProvider) {
      super(upgradeBeanProvider);
      // Read once at construction, so the provider's store must already be injected when an
      // upgrader is created.
      complianceStore = upgradeBeanProvider.getComplianceStore();
   }

   @Override
   public void upgrade() throws SourceDataException, DestinationDataException {
      log.info("Starting compliance upgrade from 6.5...");

      List<VersionedObject<RollupComplianceResult>> rollupVoList =
            sourceReader.getAllRollupComplianceResults();
      Collection<RollupComplianceResult> sourceRollup =
            PersistenceManagerHelper.getVersionToObject(rollupVoList);
      if (sourceRollup == null || sourceRollup.isEmpty()) {
         // With no rollups the method returns before any delete, leaving destination data
         // untouched.
         log.info("Input rollup compliance data is empty or null.");
         return;
      }
      transferRollupToCompliance(sourceRollup);
      log.info("Compliance upgrade completed successfully!");
   }

   private void transferRollupToCompliance(Collection<RollupComplianceResult> sourceRollup) {
      Collection<ComplianceResult> complianceResults = new ArrayList<ComplianceResult>();
      // A set, so two rollups sharing an entity key yield a single delete key.
      Set<String> keys = new HashSet<String>();
      for (RollupComplianceResult rollup : sourceRollup) {
         keys.add(rollup.getEntity().getKey());
         for (ComplianceResult compRes : rollup.getResult()) {
            complianceResults.add(compRes);
         }
      }
      // Rollups are deleted before results are written, so an exception in either store call
      // leaves the rollups already removed.
      destinationWriter.deleteRollupComplianceResults(keys);
      complianceStore.deleteComplianceResult(complianceResults);
      complianceStore.insertComplianceResult(complianceResults);
   }
}
