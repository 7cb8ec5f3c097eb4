/* Stand-in for the vim OptionValue data object: an advanced setting and its value. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public class OptionValue extends DataObject {
   private static final long serialVersionUID = 1L;

   private final String key;
   private final Object value;

   public OptionValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }
}
