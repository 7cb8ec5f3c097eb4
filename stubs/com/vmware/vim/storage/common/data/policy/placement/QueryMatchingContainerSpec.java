/*
 * Stand-in for the storage-common matching container query: the rules of a policy, the storage
 * containers (with the datastore each backs) to check them on, the size to provision and the
 * object to provision.
 */
package com.vmware.vim.storage.common.data.policy.placement;

import java.util.Map;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.ServerObjectSpec;

public class QueryMatchingContainerSpec {
   private final CapabilityInstance[] capabilities;
   private final Map<ManagedObjectReference, String> datastoreToContainer;
   private final long sizeInMB;
   private final ServerObjectSpec serverObject;

   public QueryMatchingContainerSpec(CapabilityInstance[] capabilities,
         Map<ManagedObjectReference, String> datastoreToContainer, long sizeInMB,
         ServerObjectSpec serverObject) {
      this.capabilities = capabilities;
      this.datastoreToContainer = datastoreToContainer;
      this.sizeInMB = sizeInMB;
      this.serverObject = serverObject;
   }

   public CapabilityInstance[] getCapabilities() {
      return capabilities;
   }

   /** The storage container of each datastore to check. */
   public Map<ManagedObjectReference, String> getDatastoreToContainer() {
      return datastoreToContainer;
   }

   public long getSizeInMB() {
      return sizeInMB;
   }

   public ServerObjectSpec getServerObject() {
      return serverObject;
   }
}
