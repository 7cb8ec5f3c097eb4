/*
 * Runs the 6.5 FCD policy upgrade through UpgradeFactory65 with the bean provider from
 * PatchUpgradeMain, as the patch step for its version.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.pbm.upgrade.version65.UpgradeFactory65;
import com.vmware.sps.PatchUpgradeMain;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;

public class FcdPolicyPatchAction extends AbstractPatchAction {


   public FcdPolicyPatchAction(PatchVersion patchVersion) {
      super(patchVersion);
   }

   @Override
   public void patch() {
      // Source and destination data exceptions are logged, not rethrown, so printPatchInfo still
      // runs; other unchecked exceptions propagate from patch.
      try {
         (new UpgradeFactory65(PatchUpgradeMain.getUpgradeBeanProvider())).doUpgrade();
      } catch (SourceDataException e) {
         log.error("Error occurred while running UpgradeFactory65#doUpgrade.", e);
      } catch (DestinationDataException e) {
         log.error("Error occurred while running UpgradeFactory65#doUpgrade.", e);
      }
      printPatchInfo();

   }
}
