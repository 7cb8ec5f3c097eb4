/*
 * Syncs the policy data of one provider and retries until the work succeeds or a stopping
 * condition is met. Each pass runs the legacy collector when the provider supports capability
 * profiles and the non-legacy collector when it supports profile-based management; both, one or
 * neither may run. The loop ends after a successful pass, a not-active or not-found fault, or an
 * interrupt during the wait between attempts.
 */
package com.vmware.sps.vp;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

public class VendorProviderPolicySyncThread implements Runnable {
   private static final Logger logger = SPSLoggerFactory.getLogger(VendorProviderPolicySyncThread.class);

   private PolicyManager policyManager;
   private LegacyVasaDataCollector legacyVasaDataCollector;
   private NonLegacyVasaDataCollector nonLegacyVasaDataCollector;
   private ProviderSyncInfo providerSyncInfo;

   VendorProviderPolicySyncThread(PolicyManager policyManager,
         LegacyVasaDataCollector legacyVasaDataCollector,
         NonLegacyVasaDataCollector nonLegacyVasaDataCollector,
         ProviderSyncInfo providerInfo) {
      this.policyManager = policyManager;
      this.legacyVasaDataCollector = legacyVasaDataCollector;
      this.nonLegacyVasaDataCollector = nonLegacyVasaDataCollector;
      this.providerSyncInfo = providerInfo;
   }

   @Override
   public void run() {
      boolean retry = true;
      while(retry) {
         try {
            logger.info("Starting sync policy for provider {} namespace {}", providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace());
            // The two support checks are independent, so a provider that reports both is processed
            // by both collectors in the same pass.
            if(policyManager.isCapabilityProfileSupported(providerSyncInfo.getProviderId())) {
               legacyVasaDataCollector.process(providerSyncInfo);
            }
            if(policyManager.isProfileBasedManagementSupported(providerSyncInfo.getProviderId())) {
               nonLegacyVasaDataCollector.process(providerSyncInfo);
            }
            retry = false;
            logger.info("Successfully synced policy for provider {} namespace {}", providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace());
         } catch(ProviderNotActiveException e) {
            retry = false;
            logger.error("Received ProviderNotActiveException. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
         } catch(ProviderNotFoundException e) {
            retry = false;
            logger.error("Received ProviderNotFoundException. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
         } catch(Throwable t) {
            // The wait actually used is the configured value read below, which may differ from the
            // five seconds named in this message.
            logger.warn("Received fault {}. Will sleep for 5 seconds and retry sync for provider {} namespace {}", new Object[]{t, providerSyncInfo.getProviderId(), providerSyncInfo.getNamespace()});
            try {
               // The configured wait is in seconds; it is multiplied by 1000 because sleep takes
               // milliseconds.
               Thread.sleep( SpsConfiguration._syncPolicyRetryWaitTimeInSecs * 1000 );
            } catch(InterruptedException e) {
               logger.error("InterruptedException occurred. Stopping the VP sync for provider: " + providerSyncInfo.getProviderId(), e);
               retry = false;
            }
         }
      }
   }
}
