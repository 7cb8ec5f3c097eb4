/*
 * Lists patch levels in order, each with a description, and maps an integer to a level through a
 * cached values() array. Since values() returns the constants in declared order, VERSIONn sits at
 * index n, so new levels must be appended after VERSION9.
 */
package com.vmware.sps.upgrade.b2b.patch;

import com.vmware.sps.upgrade.fault.UpgradeParametersException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

public enum PatchVersion {

   // This is the default base version.
   VERSION0("This is the default base version"),
   VERSION1("Mock patch 1"),
   VERSION2("VMODL_VASA patch support"),
   VERSION3("FCD_SPBM_Policy patch support"),
   VERSION4("Update profile patch support"),
   VERSION5("realtimeVsanCompliance patch support"),
   VERSION6("SecondaryKey update patch support"),
   VERSION7("Removing local SMS keystore and truststore"),
   VERSION8("VSAND policy update patch support"),
   VERSION9("FIPS compliance patch support")
   ;

   private static final Logger log = SPSLoggerFactory.getLogger(PatchVersion.class);

   private String description;

   /**
    * Returns the last declared constant, currently VERSION9, so appending a constant moves the
    * target of patching.
    */
   static public PatchVersion getLatestPatchVersion() {
      return patchVersions[patchVersions.length - 1] ;
   }

   public String getDescription() {
      return description;
   }

   PatchVersion(String description) {

      this.description = description;

   }

   public static PatchVersion getPatchVersion(int version) throws UpgradeParametersException {

      // Accepts 0 through length-1; with ten constants, 9 returns VERSION9, while 10 or -1 is
      // logged and thrown as UpgradeParametersException.
      if(version >= 0 && version <= patchVersions.length - 1 ) {

         return patchVersions[version];
      }

      String errorMsg = "Provided version number is invalid : " + version;
      log.error(errorMsg);
      throw new UpgradeParametersException(errorMsg);

   }

   private static final PatchVersion[] patchVersions;

   static {
      patchVersions = PatchVersion.values();
   }
}
