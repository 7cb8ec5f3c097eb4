/* Stand-in for the query service tag managed object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Tag extends ManagedObject {
   /** @throws com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound when it was deleted */
   TagInfo getInfo();

   /** Deletes the tag; the objects carrying it lose it. */
   void delete();
}
