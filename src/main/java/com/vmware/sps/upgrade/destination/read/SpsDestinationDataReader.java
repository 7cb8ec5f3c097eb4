package com.vmware.sps.upgrade.destination.read;

import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

/**
 * Reads the data already in the destination (KV) stores of an upgrade.
 */
public interface SpsDestinationDataReader {

   /**
    * Every capability-based profile in the destination store, each with its stored version.
    */
   List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles()
         throws DestinationDataException;
}
