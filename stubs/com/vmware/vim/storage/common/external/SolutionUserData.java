/* Stand-in for the sign-in identity of the service (solution user): a name, no certificate. */
package com.vmware.vim.storage.common.external;

public class SolutionUserData {
   private String _userName = "sps-solution-user";
   private boolean _initialized;

   public void setUserName(String userName) {
      _userName = userName;
   }

   public void initialize() {
      _initialized = true;
   }

   public String getUserName() {
      if (!_initialized) {
         throw new IllegalStateException("Solution user data is not initialized");
      }
      return _userName;
   }
}
