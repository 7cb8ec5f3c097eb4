/* Stand-in for the VMODL key/any-value pair data object. */
package com.vmware.vim.binding.vmodl;

public class KeyAnyValue extends DataObject {
   private static final long serialVersionUID = 1L;

   private String key;
   private Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
