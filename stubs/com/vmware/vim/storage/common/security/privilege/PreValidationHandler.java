/* Stand-in for the storage-common pre-validation handler: a check the activation validator runs on every call before it is served. */
package com.vmware.vim.storage.common.security.privilege;

import com.vmware.vim.vmomi.server.Activation;

public interface PreValidationHandler {
   /** Returns when the call may go on; throws the fault it is refused with otherwise. */
   void preValidate(Activation activation);
}
