/*
 * Stand-in for the SMS persistence manager over the KV store: the registered VASA providers
 * (store "smsVendorProviderInfoProvider", key: provider uid) and the storage arrays they report
 * (store "smsStorageArrayProvider", key "<provider uid>/<array id>"), under -Dkv.store.dir.
 */
package com.vmware.vim.sms.kvstore;

import com.vmware.vim.sms.kvstore.data.KvVendorProviderInfo;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class KvStorePersistenceManager {
   private final KvProvider vpInfoProvider = new BasicKvProvider("smsVendorProviderInfoProvider");
   private final KvProvider storageArrayProvider = new BasicKvProvider("smsStorageArrayProvider");

   /** The record of the provider, or null when it is not stored. */
   public KvVendorProviderInfo getVasaProviderInfo(String uid) {
      VersionedObject<KvVendorProviderInfo> vpInfo = vpInfoProvider.get(uid);
      return vpInfo == null ? null : vpInfo.getValue();
   }

   /** Every stored provider record by uid, in a new map the caller may change. */
   public Map<String, KvVendorProviderInfo> getAllVpInfos() {
      Map<String, KvVendorProviderInfo> vpInfos = new LinkedHashMap<>();
      for (VersionedObject<KvVendorProviderInfo> vpInfo : vpInfoProvider
            .<KvVendorProviderInfo>getAll()) {
         vpInfos.put(vpInfo.getId(), vpInfo.getValue());
      }
      return vpInfos;
   }

   public void save(KvVendorProviderInfo vpInfo) {
      vpInfoProvider.insert(versioned(vpInfo));
   }

   public void update(KvVendorProviderInfo vpInfo) {
      vpInfoProvider.update(versioned(vpInfo));
   }

   public void delete(KvVendorProviderInfo vpInfo) {
      vpInfoProvider.delete(versioned(vpInfo));
   }

   /** Removes the storage arrays of the provider. */
   public void deleteStorageArrays(String providerUid) {
      for (VersionedObject<Serializable> array : storageArrayProvider
            .<Serializable>getByPrefix(providerUid + "/")) {
         storageArrayProvider.delete(array);
      }
   }

   private VersionedObject<KvVendorProviderInfo> versioned(KvVendorProviderInfo vpInfo) {
      return new VersionedObject<>(vpInfo.getVasaProviderInfo().getUid(), vpInfo, vpInfoProvider);
   }
}
