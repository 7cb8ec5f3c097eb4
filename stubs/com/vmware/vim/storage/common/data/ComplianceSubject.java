/* Stand-in for the storage-common compliance subject: the storage objects whose compliance a provider is asked for. */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.vmodl.DataObject;

public class ComplianceSubject extends DataObject {
   private static final long serialVersionUID = 1L;

   public ComplianceSubject() {
   }
}
