package com.vmware.sps.upgrade;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.upgrade.version65.UpgradeFactory65;
import com.vmware.sps.UpgradeMain;
import com.vmware.sps.upgrade.b2b.SpsPatchRunner;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.destination.read.SpsDestinationDataReader;
import com.vmware.sps.upgrade.destination.upgrade.SpsDestinationDataUpgrader;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.source.SpsSourceDataReader;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.sms.util.ServiceConfig;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Class responsible for upgrading SPS data from source to destination.
 *
 */
public class SpsDataUpgrader {

   private static final Logger log = SPSLoggerFactory.getLogger(SpsDataUpgrader.class);

   /**
    * Responsible for reading source version data.
    */
   private SpsSourceDataReader sourceDataReader;

   /**
    * Responsible for upgrading destination data.
    */
   private SpsDestinationDataUpgrader destinationDataUpgrader;

   /**
    * Responsible for reading data after destination upgrade succeeds.
    */
   private SpsDestinationDataReader destinationDataReader;

   private SpsPatchRunner spsPatchRunner;

   /**
    * @param sourceDataReader the sourceDataReader to set
    */
   public void setSourceDataReader(SpsSourceDataReader sourceDataReader) {
      this.sourceDataReader = sourceDataReader;
   }

   /**
    * @param destinationDataUpgrader the destinationDataUpgrader to set
    */
   public void setDestinationDataUpgrader(SpsDestinationDataUpgrader destinationDataUpgrader) {
      this.destinationDataUpgrader = destinationDataUpgrader;
   }

   /**
    * @param destinationDataReader the destinationDataReader to set
    */
   public void setDestinationDataReader(SpsDestinationDataReader destinationDataReader) {
      this.destinationDataReader = destinationDataReader;
   }

   public void setSpsPatchRunner(SpsPatchRunner spsPatchRunner) {
      this.spsPatchRunner = spsPatchRunner;
   }

   /**
    * Runs version-specific steps for the source version, then patches from VERSION3 up to the
    * latest patch version, and only then clears the upgrade-ongoing flag. Any exception before the
    * end leaves that flag set.
    */
   public void upgrade(UpgradeParameters upgradeParams)
         throws SourceDataException, DestinationDataException, Exception {
      log.info("[upgrade] Beginning SPS upgrade");

      // A null source version, or one shorter than 3 characters, fails in substring before any
      // step runs; "6.5.0" becomes "6.5".
      String sourceVcVersion = upgradeParams.getSourceVcVersion();
      // Only the first 3 characters (major.minor) of the version are used.
      String vcVersion = sourceVcVersion.substring(0, 3);
      PatchUpgradeParameters patchParams = new PatchUpgradeParameters();

      // Upgrades from older source versions fall through into the cases of newer
      // source versions, so each case holds only the logic specific to that version.
      switch (vcVersion) {
         case "6.0":
            sourceDataReader.initialize(upgradeParams);
            upgradeVasaProviders();
            upgradeProfiles();
            upgradeAssociations();
            upgradeRollupComplianceResults();
            upgradeAllDatastoreIdsForComputeCompliance();
            upgradeIoFilterPolicies();
            upgradeOutOfDateCompliance();
            // Fall-through
         case "6.5":
            // Each patch is run independently, so this upgrade logic is done here
            // rather than by the patch framework.
            removeHostBasedVsanVpsAndPopulateCategory();
            //Fcd Policy Upgrade
            (new UpgradeFactory65(UpgradeMain.getUpgradeBeanProvider())).doUpgrade();
            // Fall-through
         case "6.7":
            // A 6.7 source needs no version-specific step and goes straight to the patch run.
            break;
         default:
            // Any other prefix, such as "7.0", stops the upgrade here, before any patch is
            // applied.
            String msg = "Unsupported sourceVcVersion : " + sourceVcVersion;
            log.error(msg);
            throw new SourceDataException(msg);
      }

      //starting with V3 for executing patches
      patchParams.setSourceVersion(PatchVersion.VERSION3);
      // The target follows the last enum constant, so adding a new PatchVersion at the end makes
      // this run include it.
      patchParams.setTargetVersion(PatchVersion.getLatestPatchVersion());
      spsPatchRunner.patch(patchParams);

      // One-time post-upgrade task that needs to execute to signal the completion of upgrade
      postUpgradeTasks();

      log.info("[upgrade] Post upgrade tasks completed successfully!");
      log.info("[upgrade] Completed SPS upgrade");
   }

   /**
    * Upgrades IO filter policies.
    *
    * @throws DestinationDataException
    */
   private void upgradeIoFilterPolicies() throws DestinationDataException {
      destinationDataUpgrader.upgradeIoFilterPolicies();
   }

   /**
    * Upgrades out-of-date compliance status.
    *
    * @throws DestinationDataException
    */
   private void upgradeOutOfDateCompliance() throws DestinationDataException {
      destinationDataUpgrader.upgradeOutOfDateCompliance();
   }

   private void removeHostBasedVsanVpsAndPopulateCategory() throws DestinationDataException {
      destinationDataUpgrader.removeHostBasedVsanVpsAndPopulateCategory();
   }

   /**
    * Providers, rollups and datastore ids missing from the source (null) are skipped, as profiles.
    */
   private void upgradeVasaProviders() throws SourceDataException, DestinationDataException {
      Map<String, VasaProviderInfo> providers = sourceDataReader.getAllVasaProviders();
      if (providers != null) {
         destinationDataUpgrader.upgradeVasaProviders(providers);
      }
   }

   private void upgradeRollupComplianceResults() throws SourceDataException, DestinationDataException {
      List<RollupComplianceResult> rollups = sourceDataReader.getAllRollupComplianceResults();
      if (rollups != null) {
         destinationDataUpgrader.upgradeRollupComplianceResults(rollups);
      }
   }

   private void upgradeAllDatastoreIdsForComputeCompliance()
         throws SourceDataException, DestinationDataException {
      List<String> datastoreIds = sourceDataReader.getAllDatastoreIdsForComputeCompliance();
      if (datastoreIds != null) {
         destinationDataUpgrader.upgradeAllDatastoreIdsForComputeCompliance(datastoreIds);
      }
   }

   /**
    * A null profile list from the source is skipped and nothing is written.
    */
   public void upgradeProfiles() throws SourceDataException, DestinationDataException {
      // Fetch all profiles from source
      List<CapabilityBasedProfile> profiles = sourceDataReader.getAllProfiles();

      // Upgrade profiles in destination
      if (profiles != null) {
         destinationDataUpgrader.upgradeProfiles(profiles);
      }
   }

   /**
    * Associations are looked up by the profiles already present in the destination, so this must
    * run after upgradeProfiles. A null association list for a profile is skipped.
    */
   public void upgradeAssociations() throws SourceDataException, DestinationDataException {
      // Fetch all capability based profiles from destination
      List<VersionedObject<CapabilityBasedProfile>> profiles =
            destinationDataReader.getAllCapabilityBasedProfiles();

      // Fetch associations for each profile from source
      for (VersionedObject<CapabilityBasedProfile> profile : profiles) {
         List<EntityAssociationData> entityAssociationDataList =
               sourceDataReader.getAssociations(profile.getValue().getProfileId());

         // Upgrade associations in destination
         if (entityAssociationDataList != null) {
            destinationDataUpgrader.upgradeAssociations(entityAssociationDataList);
         }
      }
   }

   /**
    * Clearing this flag marks the upgrade as complete, so it is the last step of upgrade.
    */
   private void postUpgradeTasks() {
      ServiceConfig.setUpgradeOngoing(false);
   }
}
