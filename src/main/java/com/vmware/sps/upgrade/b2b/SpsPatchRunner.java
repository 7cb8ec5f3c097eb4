/*
 * Keeps its own version-sorted copy of the patch actions and, for one source-to-target request,
 * runs the ones in that window in ascending order, logging each before it starts, so a later patch
 * always sees the data left by the earlier ones.
 */
package com.vmware.sps.upgrade.b2b;

import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.action.PatchAction;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Applies, in version order, each patch action whose version lies after the source version and
 * up to the target version; the first failing action stops the run.
 */
public class SpsPatchRunner {

   private static final Logger log = SPSLoggerFactory.getLogger(SpsPatchRunner.class);

   private final List<PatchAction> patchActions;

   public SpsPatchRunner(List<PatchAction> patchActions) {
      // Copying before sorting leaves the caller's list in its own order; the sort needs
      // PatchVersion to be comparable and puts the earliest patch first.
      this.patchActions = new ArrayList<>(patchActions);
      this.patchActions.sort(Comparator.comparing(PatchAction::getPatchVersion));
   }

   public void patch(PatchUpgradeParameters params) throws PatchException {
      PatchVersion source = params.getSourceVersion();
      PatchVersion target = params.getTargetVersion();
      log.info("[patch] Patching from {} to {}", source, target);
      for (PatchAction action : patchActions) {
         PatchVersion version = action.getPatchVersion();
         // The window is open at the source and closed at the target. With source 2 and target 4,
         // the actions at 3 and 4 run and those at 2 and 5 are skipped, because the data already
         // has patch 2 applied.
         if (version.compareTo(source) > 0 && version.compareTo(target) <= 0) {
            log.info("[patch] Applying patch {} ({})", version, version.getDescription());
            action.patch();
         }
      }
      log.info("[patch] Patched from {} to {}", source, target);
   }
}
