/* Stand-in for the data service qualified name binding: a namespace and a local name. */
package com.vmware.vim.binding.dataservice;

public interface QName {
   String getNamespace();

   String getName();
}
