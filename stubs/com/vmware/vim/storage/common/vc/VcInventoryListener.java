/* Stand-in for the storage-common VC inventory listener: told of objects entering, changing, leaving. */
package com.vmware.vim.storage.common.vc;

import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VcInventoryListener {
   void onEnter(
         List<ManagedObjectReference> objects,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap);

   void onModify(
         List<ManagedObjectReference> objects,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap);

   void onLeave(List<ManagedObjectReference> objects);
}
