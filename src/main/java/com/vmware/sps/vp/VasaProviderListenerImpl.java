/*
 * Registers itself with the storage service as a provider listener once init is called, and
 * answers each sync or removal callback by starting a new thread. That thread runs the sync or
 * unregister work wrapped with the caller's operation context as a child task, so callbacks return
 * without waiting for the work.
 */
package com.vmware.sps.vp;

import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

public class VasaProviderListenerImpl implements ProviderListener {

   private StorageService storageService;

   private LegacyVasaDataCollector legacyVasaDataCollector;

   private NonLegacyVasaDataCollector nonLegacyVasaDataCollector;

   public VasaProviderListenerImpl(StorageService storageService,
         LegacyVasaDataCollector legacyVasaDataCollector,
         NonLegacyVasaDataCollector nonLegacyVasaDataCollector) {
      // These are only checked when assertions are enabled; otherwise null collaborators are
      // accepted and fail later.
      assert storageService != null;
      assert legacyVasaDataCollector != null;
      assert nonLegacyVasaDataCollector != null;

      this.storageService = storageService;
      this.legacyVasaDataCollector = legacyVasaDataCollector;
      this.nonLegacyVasaDataCollector = nonLegacyVasaDataCollector;
   }

   /**
    * Callbacks arrive only after this registration.
    */
   public void init() {
      this.storageService.addProviderListener(this);
   }

   @Override
   public void syncVasaProvider(ProviderSyncInfo vpSyncInfo) {
      // Every sync starts its own thread, so overlapping syncs for the same provider can run at
      // the same time.
      new Thread(TaskDecoratorUtil.wrapOpContext(
            new VendorProviderPolicySyncThread(storageService.getPolicyManager(),
                  legacyVasaDataCollector, nonLegacyVasaDataCollector, vpSyncInfo),
            TaskSubmitType.CHILD, null)).start();
   }

   @Override
   public void removeVasaProvider(String providerId) {
      // Only the legacy collector is passed here.
      new Thread(TaskDecoratorUtil.wrapOpContext(new VendorProviderUnregisterThread(
            legacyVasaDataCollector, providerId), TaskSubmitType.CHILD, null)).start();
   }

}
