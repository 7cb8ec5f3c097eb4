package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Base class of patch actions. Contains common utility methods available for all
 * patch versions.
 *
 */
public abstract class AbstractPatchAction implements PatchAction {

   /**
    * Logger is named after the concrete subclass, so each action logs under its own class.
    */
   protected final Logger log = SPSLoggerFactory.getLogger(getClass());
   private PatchVersion patchVersion;

   public AbstractPatchAction(PatchVersion patchVersion) {
      this.patchVersion = patchVersion;
   }

   @Override
   public PatchVersion getPatchVersion() {
      return patchVersion;
   }

   /**
    * This can be used as the last statement in
    * {@link PatchAction#patch()} method for confirming that the patch succeeded
    */
   public void printPatchInfo() {
      log.info("[printPatchInfo] Patch {} executed successfully to patch to {}",
            patchVersion.getDescription(), patchVersion);
   }
}
