/* Stand-in for the storage-common FCD datastore data: the first class disk a VM disk is. */
package com.vmware.vim.storage.common.vc.impl;

public class FcdDatastoreData {
   private final String _fcdId;

   public FcdDatastoreData(String fcdId) {
      _fcdId = fcdId;
   }

   public String getFcdId() {
      return _fcdId;
   }
}
