package com.vmware.pbm.fcd;

import java.util.List;
import java.util.UUID;

/**
 * Helper methods for first class disks.
 */
@Deprecated
public interface FcdHelper {
   /**
    * Get the UUIDs of all FCDs in VC.
    * 
    * @return List of UUIDs of all FCDs
    */
   List<UUID> getAllFcdsInVc();

}
