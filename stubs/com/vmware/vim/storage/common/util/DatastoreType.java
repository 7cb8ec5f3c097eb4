/* Stand-in for the storage-common datastore types: the kinds of datastore VC reports. */
package com.vmware.vim.storage.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

public enum DatastoreType {
   VMFS, NFS, NFS41, VSAN, VVOL, VSAND, PMEM;

   /** The type as VC reports it (the constant name). */
   public String getValue() {
      return name();
   }

   /** Whether the reported type is this one, ignoring case. */
   public boolean is(String type) {
      return name().equalsIgnoreCase(type);
   }

   /** Whether the reported type is object storage: vSAN, VVol or PMem. */
   public static boolean isObjectStorage(String type) {
      return VSAN.is(type) || VVOL.is(type) || PMEM.is(type);
   }

   /** The hubs (by hub id) whose datastore type in the map (hub id to type) is this one. */
   public Map<String, PlacementHub> getHubMap(List<PlacementHub> hubs, Map<String, String> typeMap) {
      Map<String, PlacementHub> result = new HashMap<>();
      for (PlacementHub hub : hubs) {
         if (is(typeMap.get(hub.getHubId()))) {
            result.put(hub.getHubId(), hub);
         }
      }
      return result;
   }
}
