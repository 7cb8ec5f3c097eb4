/*
 * Removes a provider's data by calling unregister on the collector, retrying until it succeeds.
 * Unlike the policy sync task, no fault type ends the loop; only an interrupt during the wait
 * stops retrying.
 */
package com.vmware.sps.vp;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

public class VendorProviderUnregisterThread implements Runnable {
   private static final Logger logger = SPSLoggerFactory.getLogger(VendorProviderUnregisterThread.class);
   private VasaDataCollector vasaDataCollector;
   private String providerId;

   VendorProviderUnregisterThread(VasaDataCollector vasaDataCollector,
         String providerId) {
      this.vasaDataCollector = vasaDataCollector;
      this.providerId =  providerId;
   }

   @Override

   public void run() {
      boolean retry = true;
      while(retry) {
         try {
            logger.info("Starting cleanup for provider {} ", providerId);
            vasaDataCollector.unregister(providerId);
            retry = false;
            logger.info("Successfully cleanedUp policy data for provider {}", providerId);
         } catch(Throwable t) {
            // The wait is read again on each failure, so whatever value is configured at that
            // moment applies to this attempt.
            int waitTimeInSecs = SpsConfiguration._syncPolicyRetryWaitTimeInSecs;
            logger.warn("Received fault {}. Will sleep for {} seconds and retry cleanup for provider {}", new Object[]{t, waitTimeInSecs, providerId});
            try {
               Thread.sleep(waitTimeInSecs * 1000);
            } catch(InterruptedException e) {
               // An interrupt is the only way to stop retrying a failing cleanup.
               logger.error("InterruptedException occurred. Stopping the cleanup for provider: " + providerId, e);
               retry = false;
            }
         }
      }
   }
}
