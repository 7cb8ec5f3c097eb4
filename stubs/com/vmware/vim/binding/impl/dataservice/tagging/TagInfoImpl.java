/* Stand-in for the query service tag description data object. */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.vmodl.DataObject;

public class TagInfoImpl extends DataObject implements TagInfo {
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public void setDescription(String description) {
      this.description = description;
   }
}
