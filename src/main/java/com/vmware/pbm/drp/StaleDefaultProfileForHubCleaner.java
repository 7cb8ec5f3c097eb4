package com.vmware.pbm.drp;

import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

/**
 * Drops the default-profile entries of hubs (datastores) that have left the inventory; run when a
 * datastore leaves.
 */
public class StaleDefaultProfileForHubCleaner {
   private static final Logger _logger =
      SPSLoggerFactory.getLogger(StaleDefaultProfileForHubCleaner.class);

   private final DefaultProfileService _defaultProfileService;

   public StaleDefaultProfileForHubCleaner(DefaultProfileService defaultProfileService) {
      _defaultProfileService = defaultProfileService;
   }

   /**
    * Deletes the stale entries; a failure is only logged, the next run tries again.
    */
   public void execute() {
      try {
         _defaultProfileService.deleteStaleEntries();
      } catch (Exception e) {
         _logger.error("Failed to delete the default profile entries of removed hubs", e);
      }
   }
}
