/* Stand-in for the SMS storage capability: one capability a VASA 1.0 provider reports. */
package com.vmware.vim.sms.domain.storage;

public class StorageCapability {
   private final String _uniqueIdentifier;
   private final String _capabilityName;
   private final String _capabilityDetail;

   public StorageCapability(String uniqueIdentifier, String capabilityName,
         String capabilityDetail) {
      _uniqueIdentifier = uniqueIdentifier;
      _capabilityName = capabilityName;
      _capabilityDetail = capabilityDetail;
   }

   public String getUniqueIdentifier() {
      return _uniqueIdentifier;
   }

   public String getCapabilityName() {
      return _capabilityName;
   }

   public String getCapabilityDetail() {
      return _capabilityDetail;
   }
}
