/*
 * Deletes the local SMS keystore and truststore files in the SMS certificate directory, then
 * deletes that directory if nothing is left in it. Paths are fixed once, when the class loads,
 * from ServiceConfig.getCertDir.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.sms.util.ServiceConfig;

import java.io.File;

public class RemoveSmsLocalStoreAction extends AbstractPatchAction {

   /**
    * Evaluated once at class load, so later changes to the configured directory are not seen by
    * this action.
    */
   private static final String SMS_CERT_DIR = ServiceConfig.getCertDir();

   private static final String SMS_KEYSTORE_FILE =
     SMS_CERT_DIR + File.separator + "sms.keystore";
   private static final String SMS_TRUSTSTORE_FILE =
     SMS_CERT_DIR + File.separator + "sms.truststore";

   public RemoveSmsLocalStoreAction(PatchVersion patchVersion) {
      super(patchVersion);
   }

   @Override
   public void patch() throws PatchException {
      // Only exceptions escaping cleanupLocalStores reach this catch and become PatchException;
      // failures to delete individual files are handled inside it.
      try {
         cleanupLocalStores();
         printPatchInfo();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         throw new PatchException(e);
      }
   }

   private void cleanupLocalStores() throws Exception {
      // grab sms keystore
      File keyStoreFile = new File(SMS_KEYSTORE_FILE);
      // A missing keystore is skipped without logging.
      if (keyStoreFile.exists()) {
         log.info("Cleaning up local SMS keystore : {}", SMS_KEYSTORE_FILE);
         try {
            // A false result from delete is only logged at debug level and does not stop the
            // cleanup.
            if (keyStoreFile.delete()) {
               log.debug("Deleted local SMS keystore");
            }
            else {
               log.debug("Unable to delete the SMS keystore");
            }
         } catch (Exception e) {
            log.error("Failed to delete local SMS keystore : ", e);
         }
      }

      File trustStoreFile = new File(SMS_TRUSTSTORE_FILE);
      if (trustStoreFile.exists()) {
         log.info("Cleaning up local SMS trustore : {}", SMS_TRUSTSTORE_FILE);
         try {
            if (trustStoreFile.delete()) {
               log.debug("Deleted local SMS trustore");
            }
            else {
               log.debug("Unable to delete the SMS trustore");
            }
         } catch (Exception e) {
            log.error("Failed to delete local SMS trustore : ", e);
         }
      }
      // delete the directory if it is empty
      File sslDir = new File(SMS_CERT_DIR);
      // The directory is removed only when empty, so if either store could not be deleted, or
      // other files are present, it stays.
      if (sslDir.exists() && sslDir.list().length == 0) {
         log.info("Cleaning up directory : {}", SMS_CERT_DIR);
         try {
            if (sslDir.delete()) {
               log.debug("Deleted directory {}", SMS_CERT_DIR);
            }
         } catch (Exception e) {
            log.error("Failed to delete directory : " + SMS_CERT_DIR, e);
         }
      }
   }
}
