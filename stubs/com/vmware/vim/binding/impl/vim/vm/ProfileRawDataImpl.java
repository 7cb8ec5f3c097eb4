/* Stand-in for the vim ProfileRawData data object implementation. */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.ProfileRawData;

public class ProfileRawDataImpl extends ProfileRawData {
   private static final long serialVersionUID = 1L;

   public ProfileRawDataImpl(String extensionKey, String objectData) {
      setExtensionKey(extensionKey);
      setObjectData(objectData);
   }
}
