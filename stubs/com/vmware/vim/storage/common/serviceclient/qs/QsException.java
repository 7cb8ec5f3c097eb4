/* Stand-in for the query service client failure. */
package com.vmware.vim.storage.common.serviceclient.qs;

import com.vmware.vim.storage.common.exceptions.CommonException;

public class QsException extends CommonException {
   private static final long serialVersionUID = 1L;

   public QsException(String message, Throwable cause) {
      super(message, cause);
   }
}
