/* Stand-in for the query service tagging entry: one tag attached to an object (key = object URI). */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DataObject;

public class TaggingEntry extends DataObject {
   private static final long serialVersionUID = 1L;

   private final String key;
   private final String tagName;
   private final String parentCategoryName;

   public TaggingEntry(String key, String tagName, String parentCategoryName) {
      this.key = key;
      this.tagName = tagName;
      this.parentCategoryName = parentCategoryName;
   }

   public String getKey() {
      return key;
   }

   public String getTagName() {
      return tagName;
   }

   public String getParentCategoryName() {
      return parentCategoryName;
   }
}
