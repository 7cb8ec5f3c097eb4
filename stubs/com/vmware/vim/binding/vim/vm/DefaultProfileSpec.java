/* Stand-in for the vim DefaultProfileSpec data object: the default profile of the datastore. */
package com.vmware.vim.binding.vim.vm;

public class DefaultProfileSpec extends ProfileSpec {
   private static final long serialVersionUID = 1L;
}
