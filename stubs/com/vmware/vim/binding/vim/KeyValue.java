/* Stand-in for the vim KeyValue data object: a string key and value. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class KeyValue extends DataObject {
   private static final long serialVersionUID = 1L;

   private String key;
   private String value;

   public KeyValue() {
   }

   public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
