/*
 * Stand-in for the storage-common matching container answer: for one datastore and its storage
 * container, the rules of the query that the container does not satisfy (none: it matches).
 */
package com.vmware.vim.storage.common.data.policy.placement;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MatchingContainerInfo {
   private final ManagedObjectReference datastore;
   private final String containerId;
   private final CapabilityInstance[] unsatisfied;

   public MatchingContainerInfo(ManagedObjectReference datastore, String containerId,
         CapabilityInstance[] unsatisfied) {
      this.datastore = datastore;
      this.containerId = containerId;
      this.unsatisfied = unsatisfied;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public String getContainerId() {
      return containerId;
   }

   public CapabilityInstance[] getUnsatisfied() {
      return unsatisfied;
   }
}
