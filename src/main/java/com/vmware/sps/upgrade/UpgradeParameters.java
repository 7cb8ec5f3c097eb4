package com.vmware.sps.upgrade;

/**
 * Carries the import directory and the source version; upgrade reads only the first 3 characters
 * of the version.
 */
public class UpgradeParameters {

   /**
    * Path to the exported data directory.
    */
   private String importDir;

   /**
    * The source vc  GA version which is running before patch or upgrade.
    */
   private String sourceVcVersion;

   public String getImportDir() {
      return importDir;
   }

   public void setImportDir(String importDir) {
      this.importDir = importDir;
   }

   public String getSourceVcVersion() {
      return sourceVcVersion;
   }

   public void setSourceVcVersion(String sourceVcVersion) {
      this.sourceVcVersion = sourceVcVersion;
   }

   @Override
   public String toString() {
      return "[importDir=" + importDir + ", sourceVcVersion=" + sourceVcVersion + "]";
   }
}
