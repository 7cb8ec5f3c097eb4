package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The capability profiles a storage provider associates with one of its resources.
 */
public class ResourceAssociation extends DataObject {
   private static final long serialVersionUID = 1L;

   public ResourceAssociation() {
   }
}
