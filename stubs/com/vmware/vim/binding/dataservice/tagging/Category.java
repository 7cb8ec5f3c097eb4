/* Stand-in for the query service tag category managed object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Category extends ManagedObject {
   /** @throws com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound when it was deleted */
   CategoryInfo getInfo();

   /**
    * Creates a tag of the category and returns its reference.
    *
    * @throws com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault when the category has a
    *            tag of that name
    */
   ManagedObjectReference createTag(TagInfo info);

   /** Deletes the category and its tags. */
   void delete();
}
