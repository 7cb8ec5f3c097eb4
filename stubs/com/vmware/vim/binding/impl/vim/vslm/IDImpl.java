/* Stand-in for the vim vslm ID implementation: holds the id of a first class disk. */
package com.vmware.vim.binding.impl.vim.vslm;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.DataObject;

public class IDImpl extends DataObject implements ID {
   private static final long serialVersionUID = 1L;

   private final String id;

   public IDImpl(String id) {
      this.id = id;
   }

   @Override
   public String getId() {
      return id;
   }
}
