/*
 * Runs the SPS data upgrade as a standalone process and reports the outcome as the JVM exit
 * status. main configures upgrade logging, parses the arguments into UpgradeParameters, builds the
 * upgrade Spring context, and initializes the solution user data and the admin vpxd client
 * manager. It then stores the UpgradeBeanProvider in a static field for getUpgradeBeanProvider
 * before running SpsDataUpgrader, and maps failures to exit codes by exception type.
 */
package com.vmware.sps;

import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.SpsDataUpgrader;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.util.CommandArgsParser;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.external.SolutionUserData;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.logging.SpsLogConfigurator;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Main class for SPS upgrade process
 */
public class UpgradeMain {

   private static final Logger log = SPSLoggerFactory.getLogger(UpgradeMain.class);

   private static final String UPGRADE_SPRING_CONFIG = "upgrade-spring-config.xml";

   private static final String UPGRADE_lOG4J_FILE = "log4j-upgrade.properties";

   /**
    * Set before upgrade runs, so code reached during the upgrade can read it through the static
    * getter; it stays null if startup fails earlier.
    */
   private static UpgradeBeanProvider upgradeBeanProvider = null;

   public static void main(String[] args) {
      int exitCode = 0;

      try {
         SpsLogConfigurator.setup(UPGRADE_lOG4J_FILE);
         // Extracting and validating provided upgrade parameters
         log.info("[main] Launching SPS upgrade process...");
         UpgradeParameters params = CommandArgsParser.processUpgradeArguments(args);
         log.info("[main] Upgrade parameters processing completed successfully!");
         log.info("[main] Initializing core infrastructure components");
         ApplicationContext springService =
            CommonSpringService.createSpringAppContext(UPGRADE_SPRING_CONFIG, null);
         springService.getBean(SolutionUserData.class).initialize();
         springService
            .getBean("adminConnVpxdClientManager", VpxdClientManager.class).initialize();
         log.info("[main] Core infrastructure components initialization completed successfully!");
         upgradeBeanProvider = springService.getBean(UpgradeBeanProvider.class);
         SpsDataUpgrader spsDataUpgrader = springService.getBean(SpsDataUpgrader.class);
         spsDataUpgrader.upgrade(params);
         log.info("[main] SPS upgrade process completed successfully!");
      } catch (SourceDataException e) {
         log.error("[main] SPS Upgrade failed!", e);
         exitCode = 1;
      } catch (DestinationDataException  e) {
         exitCode = 2;
         log.error("[main] SPS Upgrade failed!", e);
      } catch (Throwable e) {
         log.error("[main] SPS Upgrade failed!", e);
         exitCode = 3;
      } finally {
         log.info("[main] SPS upgrade completed with exit code : {}", exitCode);
         // Called from finally, so the process ends with the chosen code on every path.
         System.exit(exitCode);
      }
   }

   public static UpgradeBeanProvider getUpgradeBeanProvider() {
      return upgradeBeanProvider;
   }
}
