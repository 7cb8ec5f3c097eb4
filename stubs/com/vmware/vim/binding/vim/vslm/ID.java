/* Stand-in for the vim vslm ID data object: the id of a first class disk (virtual storage object). */
package com.vmware.vim.binding.vim.vslm;

public interface ID {
   String getId();
}
