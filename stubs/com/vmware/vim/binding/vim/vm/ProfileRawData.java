/* Stand-in for the vim ProfileRawData data object: a policy blob and the extension owning it. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ProfileRawData extends DataObject {
   private static final long serialVersionUID = 1L;

   private String extensionKey;
   private String objectData;

   public String getExtensionKey() {
      return extensionKey;
   }

   public void setExtensionKey(String extensionKey) {
      this.extensionKey = extensionKey;
   }

   public String getObjectData() {
      return objectData;
   }

   public void setObjectData(String objectData) {
      this.objectData = objectData;
   }
}
