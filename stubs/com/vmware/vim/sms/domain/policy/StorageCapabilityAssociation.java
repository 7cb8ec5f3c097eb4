/*
 * Stand-in for the SMS storage capability association: a storage (datastore storage id or storage
 * container) and a capability (VASA 1.0) or capability profile (VASA 2/3) id of its provider.
 */
package com.vmware.vim.sms.domain.policy;

public class StorageCapabilityAssociation {
   private final String _storageId;
   private String _capabilityId;

   public StorageCapabilityAssociation(String storageId, String capabilityId) {
      _storageId = storageId;
      _capabilityId = capabilityId;
   }

   public String getStorageId() {
      return _storageId;
   }

   public String getCapabilityId() {
      return _capabilityId;
   }

   public void setCapabilityId(String capabilityId) {
      _capabilityId = capabilityId;
   }
}
