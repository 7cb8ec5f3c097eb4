/* Stand-in for the storage-common server object spec: an entity and the datastore it lives on, as sent to a VASA provider. */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServerObjectSpec {
   private final ServerObjectRef _serverObject;
   private final ManagedObjectReference _datastore;

   public ServerObjectSpec(ServerObjectRef serverObject, ManagedObjectReference datastore) {
      _serverObject = serverObject;
      _datastore = datastore;
   }

   public ServerObjectRef getServerObject() {
      return _serverObject;
   }
}
