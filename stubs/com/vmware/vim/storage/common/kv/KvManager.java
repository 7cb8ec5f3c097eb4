/* Stand-in for the KV store's manager: batch writes and deletes over objects of any providers, checked all before any is applied. */
package com.vmware.vim.storage.common.kv;

import java.io.Serializable;
import java.util.List;

/**
 * Each object goes to the provider it carries (a BasicKvProvider). If any object of a batch has
 * a stale version, nothing of the batch is written.
 */
public class KvManager {

   /** Stores every object and returns them with their new versions, in the same order. */
   public List<VersionedObject<? extends Serializable>> batchPut(
         List<VersionedObject<? extends Serializable>> objects) {
      return BasicKvProvider.write(objects, false, null);
   }

   /** As batchPut, keeping the value type. */
   public <T extends Serializable> List<VersionedObject<T>> batchPutEx(
         List<VersionedObject<T>> objects) {
      return BasicKvProvider.write(objects, false, null);
   }

   public void batchDelete(List<VersionedObject<? extends Serializable>> objects) {
      BasicKvProvider.write(objects, true, null);
   }
}
