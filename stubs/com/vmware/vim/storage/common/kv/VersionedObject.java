/* Stand-in for the KV store's versioned object: a key, its value, the provider that stores it, its secondary keys and the version last read or written. */
package com.vmware.vim.storage.common.kv;

import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;

import java.io.Serializable;
import java.util.List;

public class VersionedObject<T extends Serializable> {
   private final String id;
   private T value;
   private final KvProvider provider;
   private List<SecondaryEntry> secondaryKeys;
   /** 0 for an object not taken from the store: it is written whatever version is stored. */
   private long version;

   public VersionedObject(String id, T value, KvProvider provider) {
      this(id, value, provider, null);
   }

   public VersionedObject(String id, T value, KvProvider provider,
         List<SecondaryEntry> secondaryKeys) {
      this.id = id;
      this.value = value;
      this.provider = provider;
      this.secondaryKeys = secondaryKeys;
   }

   public String getId() {
      return id;
   }

   public T getValue() {
      return value;
   }

   public void setValue(T value) {
      this.value = value;
   }

   public KvProvider getProvider() {
      return provider;
   }

   public void setSecondaryKeys(List<SecondaryEntry> secondaryKeys) {
      this.secondaryKeys = secondaryKeys;
   }

   List<SecondaryEntry> getSecondaryKeys() {
      return secondaryKeys;
   }

   long getVersion() {
      return version;
   }

   void setVersion(long version) {
      this.version = version;
   }

   @Override
   public String toString() {
      return "VersionedObject[" + id + " v" + version + ": " + value + "]";
   }
}
