/*
 * Runs a standalone SPS patch step and ends the JVM with a status code. main configures upgrade
 * logging, turns the command-line arguments into patch parameters, builds a Spring context from
 * the upgrade configuration, initializes the solution user data and then the admin vpxd client
 * manager, and hands the parameters to the patch runner. The UpgradeBeanProvider bean is kept in a
 * static field so other code can reach it through getUpgradeBeanProvider while the patch runs.
 */
package com.vmware.sps;

import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.b2b.SpsPatchRunner;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.util.CommandArgsParser;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.external.SolutionUserData;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.logging.SpsLogConfigurator;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

public class PatchUpgradeMain {

   private static final Logger log = SPSLoggerFactory.getLogger(PatchUpgradeMain.class);

   private static final String UPGRADE_SPRING_CONFIG = "upgrade-spring-config.xml";

   private static final String UPGRADE_lOG4J_FILE = "log4j-upgrade.properties";

   /**
    * Null until main fetches it from the Spring context; it is set before patch is called, so it
    * is already available while the patch runs.
    */
   private static UpgradeBeanProvider upgradeBeanProvider = null;


   public static void main(String[] args) {
      int exitCode = 0;

      try {
         SpsLogConfigurator.setup(UPGRADE_lOG4J_FILE);
         log.info("[main] Launching SPS patch upgrade process...");

         // Extracting and validating provided upgrade parameters
         PatchUpgradeParameters patchUpgradeParams = CommandArgsParser.processPatchUpgradeArguments(args);
         log.info("[main] Patch upgrade parameters processing completed successfully!");

         // Re-use existing SPS initialization code and just grab required beans
         ApplicationContext springService =
            CommonSpringService.createSpringAppContext(UPGRADE_SPRING_CONFIG, null);
         // Solution user data is initialized before the admin vpxd client manager, the same order
         // StorageMain uses at service startup.
         springService.getBean(SolutionUserData.class).initialize();
         springService.getBean("adminConnVpxdClientManager", VpxdClientManager.class).initialize();

         // Run patch
         SpsPatchRunner spsPatchRunner = springService.getBean(SpsPatchRunner.class);
         upgradeBeanProvider = springService.getBean(UpgradeBeanProvider.class);
         spsPatchRunner.patch(patchUpgradeParams);
         log.info("[main] SPS patch upgrade process completed successfully!");
      } catch (Exception e) {
         log.error("[main] SPS patch upgrade failed!", e);
         // Any Exception from argument parsing, context creation or the patch itself maps to exit
         // code 1; 0 means success.
         exitCode = 1;
      } finally {
         log.info("[main] SPS patch upgrade completed with exit code : {}", exitCode);
         // Runs from finally, so the process ends here with the recorded code on success as well
         // as on failure.
         System.exit(exitCode);
      }
   }

   public static UpgradeBeanProvider getUpgradeBeanProvider() {
      return upgradeBeanProvider;
   }

}
