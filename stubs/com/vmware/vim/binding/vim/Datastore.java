/* Stand-in for the vim Datastore managed object: the hosts that mount it. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datastore extends ManagedObject {
   /** A host mounting the datastore. */
   class HostMount extends DataObject {
      private static final long serialVersionUID = 1L;

      private final ManagedObjectReference key;

      public HostMount(ManagedObjectReference key) {
         this.key = key;
      }

      /** The host. */
      public ManagedObjectReference getKey() {
         return key;
      }
   }

   /** The hosts mounting the datastore, in mount order. */
   HostMount[] getHost();
}
