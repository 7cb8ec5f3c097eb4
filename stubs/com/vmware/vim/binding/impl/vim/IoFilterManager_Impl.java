/* Stand-in for the vim IO filter manager binding implementation: its data object implementations. */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.IoFilterManager;

public class IoFilterManager_Impl {
   public static class SpbmIoFilterInfoImpl extends IoFilterManager.SpbmIoFilterInfo {
      private static final long serialVersionUID = 1L;

      public SpbmIoFilterInfoImpl(String id, String type) {
         super(id, type);
      }
   }
}
