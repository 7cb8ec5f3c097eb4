/* Stand-in for the cis kvlocal SecondaryEntry data object: one secondary key (name and value) of a KV entry. */
package com.vmware.vim.binding.cis.kvlocal;

public interface SecondaryEntry {
   String getKey();

   void setKey(String key);

   String getValue();

   void setValue(String value);
}
