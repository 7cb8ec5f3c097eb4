/* Stand-in for the query service tag description: name and description. */
package com.vmware.vim.binding.dataservice.tagging;

public interface TagInfo {
   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);
}
