/* Stand-in for the KV store's provider: one named store of keys to versioned, Java-serialized values. */
package com.vmware.vim.storage.common.kv;

import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads return fresh copies of the stored values. A write of an object read from the store is
 * refused (IllegalStateException) when the entry changed since; an object built by the caller
 * is written whatever is stored. Every write advances the entry's version.
 */
public interface KvProvider {
   /** The entry of the key, or null when there is none. */
   <T extends Serializable> VersionedObject<T> get(String key);

   /** Every entry, in key order. */
   <T extends Serializable> List<VersionedObject<T>> getAll();

   /** Every entry, in key order, read page by page. */
   <T extends Serializable> List<VersionedObject<T>> getAllByPagination();

   /** The entries whose key starts with the prefix, in key order. */
   <T extends Serializable> List<VersionedObject<T>> getByPrefix(String prefix);

   /** The entries of the keys that exist, by key, in the order of the keys given. */
   <T extends Serializable> Map<String, VersionedObject<T>> batchGet(Collection<String> keys);

   /** Every key, in order. */
   List<String> findKeys();

   /** The entries that carry every one of the secondary keys given (name and value). */
   <T extends Serializable> List<VersionedObject<T>> getBySecondaryKeys(
         List<SecondaryEntry> secondaryKeys);

   /** As getBySecondaryKeys, read page by page. */
   <T extends Serializable> List<VersionedObject<T>> getByPaginationAndSecondaryKeys(
         List<SecondaryEntry> secondaryKeys);

   /** Stores the object (new or existing key) and returns it with its new version. */
   <T extends Serializable> VersionedObject<T> insert(VersionedObject<T> object);

   /** Same as insert. */
   <T extends Serializable> VersionedObject<T> update(VersionedObject<T> object);

   /** Removes the object's entry; an object not taken from the store whose key is absent is a no-op. */
   void delete(VersionedObject<? extends Serializable> object);
}
