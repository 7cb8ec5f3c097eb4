package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;

/**
 * One patch: the work that brings the stored data to its patch version.
 */
public interface PatchAction {

   PatchVersion getPatchVersion();

   /**
    * Throwing stops the patch run, and actions of later versions are skipped.
    */
   void patch() throws PatchException;
}
