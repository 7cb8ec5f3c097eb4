/* Stand-in for the vim EmptyProfileSpec data object: no storage profile. */
package com.vmware.vim.binding.vim.vm;

public class EmptyProfileSpec extends ProfileSpec {
   private static final long serialVersionUID = 1L;
}
