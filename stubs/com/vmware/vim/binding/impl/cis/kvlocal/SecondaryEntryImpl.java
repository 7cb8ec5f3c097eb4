/* Stand-in for the cis kvlocal SecondaryEntry implementation: a secondary key name and its value. */
package com.vmware.vim.binding.impl.cis.kvlocal;

import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;
import com.vmware.vim.binding.vmodl.DataObject;

public class SecondaryEntryImpl extends DataObject implements SecondaryEntry {
   private static final long serialVersionUID = 1L;

   private String key;
   private String value;

   public SecondaryEntryImpl() {
   }

   public SecondaryEntryImpl(String key, String value) {
      this.key = key;
      this.value = value;
   }

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public String getValue() {
      return value;
   }

   @Override
   public void setValue(String value) {
      this.value = value;
   }
}
