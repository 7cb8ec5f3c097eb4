/* Base of the stand-in VC-facing clients: initialize() connects them to the VC stand-in inventory. */
package com.vmware.vim.storage.common.vc;

public class VcStandInClient {
   private VcStandIn _vc;

   public void initialize() {
      _vc = VcStandIn.get();
   }

   protected VcStandIn connection() {
      if (_vc == null) {
         throw new IllegalStateException(getClass().getSimpleName() + " is not initialized");
      }
      return _vc;
   }
}
