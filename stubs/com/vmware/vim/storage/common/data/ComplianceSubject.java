/* Stand-in for the storage-common compliance subject: the storage objects whose compliance a provider is asked for. */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.vmodl.DataObject;

public class ComplianceSubject extends DataObject {
   private static final long serialVersionUID = 1L;

   private String[] objectId;

   public ComplianceSubject() {
   }

   /** The storage objects (e.g. vSAN object uuids) of the subject. */
   public String[] getObjectId() {
      return objectId;
   }

   public void setObjectId(String[] objectId) {
      this.objectId = objectId;
   }
}
