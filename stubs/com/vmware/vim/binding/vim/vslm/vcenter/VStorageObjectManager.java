/*
 * Stand-in for the vCenter VStorageObjectManager managed object: lists the first class disks of a
 * datastore from the VC stand-in inventory. Inventory attributes read: "fcd.<uuid>.datastore"
 * (moId of the datastore holding the disk) and "datastore.<moId>.fcdListingFault" (when set, the
 * listing of that datastore fails with this message).
 */
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.storage.common.vc.VcStandIn;

import java.util.Map;

public class VStorageObjectManager {
   private final VcStandIn _vc;

   public VStorageObjectManager(VcStandIn vc) {
      _vc = vc;
   }

   /** The ids of the first class disks on the datastore. */
   public ID[] listVStorageObject(ManagedObjectReference datastore) {
      Map<String, String> attributes = _vc.getObject(VcQuery.DATASTORE, datastore.getValue());
      if (attributes == null) {
         throw new RuntimeFault("Datastore not found: " + datastore.getValue());
      }
      if (attributes.containsKey("fcdListingFault")) {
         throw new RuntimeFault(attributes.get("fcdListingFault"));
      }
      return _vc.getObjects(VcQuery.FCD).entrySet().stream()
            .filter(e -> datastore.getValue().equals(e.getValue().get("datastore")))
            .map(e -> new IDImpl(e.getKey())).toArray(ID[]::new);
   }
}
