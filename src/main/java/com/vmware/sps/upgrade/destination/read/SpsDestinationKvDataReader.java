/*
 * Reads every capability-based profile, each wrapped in VersionedObject, from the PBM persistence
 * manager, logs the list at info level and returns it unchanged. Any exception from that call is
 * logged and rethrown as DestinationDataException, so callers see a single failure type.
 */
package com.vmware.sps.upgrade.destination.read;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.List;

import org.slf4j.Logger;

public class SpsDestinationKvDataReader implements SpsDestinationDataReader {
   private static final Logger log = SPSLoggerFactory.getLogger(SpsDestinationKvDataReader.class);
   /**
    * Must be set through the setter before the read; if it is null the call throws
    * NullPointerException, which the catch turns into DestinationDataException.
    */
   private PersistenceManager pbmPersistenceManager;
   
   public void setPbmPersistenceManager(PersistenceManager pbmPersistenceManager) {
      this.pbmPersistenceManager = pbmPersistenceManager;
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles()
         throws DestinationDataException {
      try {
         List<VersionedObject<CapabilityBasedProfile>> profiles = pbmPersistenceManager.getAllCapabilityBasedProfiles();
         
         log.info("[getAllCapabilityBasedProfiles] Storage profile data : {}", profiles);
         return profiles;
      } catch (Exception e) {
         log.error("[getAllCapabilityBasedProfiles] Failed to retrieve storage profile data!", e);
         throw new DestinationDataException(e);
      }
   }
}
