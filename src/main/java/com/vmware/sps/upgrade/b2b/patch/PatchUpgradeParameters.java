package com.vmware.sps.upgrade.b2b.patch;

/**
 * The patch level the data is at (source) and the one to patch it to (target).
 */
public class PatchUpgradeParameters {

   /**
    * Patches up to and including this version are taken as applied already.
    */
   private PatchVersion sourceVersion;

   /**
    * Patches after the source, up to and including this version, are applied.
    */
   private PatchVersion targetVersion;

   public PatchVersion getSourceVersion() {
      return sourceVersion;
   }

   public void setSourceVersion(PatchVersion sourceVersion) {
      this.sourceVersion = sourceVersion;
   }

   public PatchVersion getTargetVersion() {
      return targetVersion;
   }

   public void setTargetVersion(PatchVersion targetVersion) {
      this.targetVersion = targetVersion;
   }
}
