/*
 * Runs one upgrade step by delegating to SpsDestinationDataUpgrader to remove host based vSAN
 * providers and populate the category, wrapping any failure in a PatchException.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.sps.upgrade.destination.upgrade.SpsDestinationDataUpgrader;

/**
 * Patch action that removes host based vSAN providers and populates the category.
 */
public class VmodlVasaPatchAction extends AbstractPatchAction {
   private SpsDestinationDataUpgrader destinationDataUpgrader;

   /**
    * Must be called before patch; otherwise the null field makes the call fail, and the failure
    * surfaces as a PatchException.
    */
   public void setDestinationDataUpgrader(SpsDestinationDataUpgrader destinationDataUpgrader) {
      this.destinationDataUpgrader = destinationDataUpgrader;
   }

   public VmodlVasaPatchAction(PatchVersion patchVersion) {
      super(patchVersion);
   }

   @Override
   public void patch() throws PatchException {
      try {
         destinationDataUpgrader.removeHostBasedVsanVpsAndPopulateCategory();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         throw new PatchException(e);
      }
   }
}
