/*
 * Runs the upgrade from a 6.5 source by building the FCD upgrader and then the compliance upgrader
 * from one shared bean provider and calling upgrade on each in turn; neither step catches
 * exceptions, so a failure stops the rest.
 */
package com.vmware.pbm.upgrade.version65;

import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

public class UpgradeFactory65 {

   private static final Logger log = SPSLoggerFactory.getLogger(UpgradeFactory65.class);

   private UpgradeBeanProvider upgradeBeanProvider = null;

   public UpgradeFactory65(UpgradeBeanProvider upgradeBeanProvider) {
      this.upgradeBeanProvider = upgradeBeanProvider;
   }

   public void doUpgrade() throws SourceDataException, DestinationDataException {

      log.info("Beginning upgrade from source 6.5");

      // FCD data is upgraded before compliance data.
      VersionUpgrader65 fcdUpgrader65 = new FcdUpgrader65(upgradeBeanProvider);
      // A SourceDataException or DestinationDataException thrown here leaves doUpgrade at once, so
      // the compliance step does not run.
      fcdUpgrader65.upgrade();

      VersionUpgrader65 compianceUpgrader = new ComplianceUpgrader65(upgradeBeanProvider);
      compianceUpgrader.upgrade();

      log.info("Finished upgrade from source 6.5");
   }
}
