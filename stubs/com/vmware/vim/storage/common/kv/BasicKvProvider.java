/*
 * Stand-in for the KV store's basic provider: one named store of keys to Java-serialized values
 * with versions and secondary keys, kept in memory and, when the system property kv.store.dir
 * names a directory, in the file <dir>/<name>.kv (rewritten on each change, reread when changed).
 */
package com.vmware.vim.storage.common.kv;

import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;
import com.vmware.vim.binding.impl.cis.kvlocal.SecondaryEntryImpl;
import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

public class BasicKvProvider implements KvProvider {
   private static final String STORE_DIR_PROPERTY = "kv.store.dir";
   private static final int DEFAULT_PAGE_SIZE = 1000;

   /** One lock for all stores, so a batch over several providers is applied as one step. */
   private static final Object LOCK = new Object();

   /** Stores backed by a file, shared by every provider of the same file in this process. */
   private static final Map<File, Store> FILE_STORES = new HashMap<>();

   private final String name;
   private final int pageSize;
   private final Store store;

   public BasicKvProvider(String name) {
      this(name, DEFAULT_PAGE_SIZE);
   }

   public BasicKvProvider(String name, int pageSize) {
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException("KV provider name is empty");
      }
      if (pageSize <= 0) {
         throw new IllegalArgumentException("KV page size must be positive: " + pageSize);
      }
      this.name = name;
      this.pageSize = pageSize;
      String dir = System.getProperty(STORE_DIR_PROPERTY);
      if (dir == null || dir.isEmpty()) {
         store = new Store(null);
      } else {
         File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".kv")
               .getAbsoluteFile();
         synchronized (LOCK) {
            store = FILE_STORES.computeIfAbsent(file, Store::new);
         }
      }
   }

   @Override
   public <T extends Serializable> VersionedObject<T> get(String key) {
      synchronized (LOCK) {
         store.refresh();
         Entry entry = store.entries.get(key);
         return entry == null ? null : toObject(key, entry);
      }
   }

   @Override
   public <T extends Serializable> List<VersionedObject<T>> getAll() {
      return read(e -> true);
   }

   @Override
   public <T extends Serializable> List<VersionedObject<T>> getAllByPagination() {
      return readByPages(e -> true);
   }

   @Override
   public <T extends Serializable> List<VersionedObject<T>> getByPrefix(String prefix) {
      Objects.requireNonNull(prefix, "prefix");
      return read(e -> e.getKey().startsWith(prefix));
   }

   @Override
   public <T extends Serializable> Map<String, VersionedObject<T>> batchGet(
         Collection<String> keys) {
      Map<String, VersionedObject<T>> result = new LinkedHashMap<>();
      synchronized (LOCK) {
         store.refresh();
         for (String key : keys) {
            Entry entry = store.entries.get(key);
            if (entry != null) {
               result.put(key, toObject(key, entry));
            }
         }
      }
      return result;
   }

   @Override
   public List<String> findKeys() {
      synchronized (LOCK) {
         store.refresh();
         return new ArrayList<>(store.entries.keySet());
      }
   }

   @Override
   public <T extends Serializable> List<VersionedObject<T>> getBySecondaryKeys(
         List<SecondaryEntry> secondaryKeys) {
      return read(matching(secondaryKeys));
   }

   @Override
   public <T extends Serializable> List<VersionedObject<T>> getByPaginationAndSecondaryKeys(
         List<SecondaryEntry> secondaryKeys) {
      return readByPages(matching(secondaryKeys));
   }

   @Override
   public <T extends Serializable> VersionedObject<T> insert(VersionedObject<T> object) {
      return write(List.of(object), false, this).get(0);
   }

   @Override
   public <T extends Serializable> VersionedObject<T> update(VersionedObject<T> object) {
      return write(List.of(object), false, this).get(0);
   }

   @Override
   public void delete(VersionedObject<? extends Serializable> object) {
      write(List.of(object), true, this);
   }

   @Override
   public String toString() {
      return "BasicKvProvider[" + name + "]";
   }

   /**
    * Writes (or deletes) the objects, each into the given provider or, when that is null, into
    * the provider it carries. All versions are checked before anything changes: an object taken
    * from the store (version above 0) must still have the stored version, else the whole batch is
    * refused. Each write sets version stored + 1 on the entry and the object; a delete sets the
    * object's version back to 0.
    */
   static <V extends VersionedObject<? extends Serializable>> List<V> write(List<V> objects,
         boolean delete, BasicKvProvider target) {
      synchronized (LOCK) {
         List<Store> stores = new ArrayList<>(objects.size());
         List<byte[]> values = new ArrayList<>(objects.size());
         Map<Store, Boolean> changed = new IdentityHashMap<>();
         for (V object : objects) {
            Store s = providerOf(object, target).store;
            if (object.getId() == null) {
               throw new IllegalArgumentException("KV key is null");
            }
            if (changed.put(s, Boolean.TRUE) == null) {
               s.refresh();
            }
            stores.add(s);
            values.add(delete ? null : serialize(object.getId(), object.getValue()));
         }
         for (int i = 0; i < objects.size(); i++) {
            V object = objects.get(i);
            Entry entry = stores.get(i).entries.get(object.getId());
            long stored = entry == null ? 0 : entry.version;
            if (object.getVersion() != 0 && object.getVersion() != stored) {
               throw new IllegalStateException("Stale KV object " + object.getId() + ": version "
                     + object.getVersion() + ", stored version " + stored);
            }
         }
         for (int i = 0; i < objects.size(); i++) {
            V object = objects.get(i);
            Map<String, Entry> entries = stores.get(i).entries;
            if (delete) {
               entries.remove(object.getId());
               object.setVersion(0);
            } else {
               Entry old = entries.get(object.getId());
               Entry entry = new Entry();
               entry.version = (old == null ? 0 : old.version) + 1;
               entry.value = values.get(i);
               entry.secondaryKeys = toPairs(object.getSecondaryKeys());
               entries.put(object.getId(), entry);
               object.setVersion(entry.version);
            }
         }
         for (Store s : changed.keySet()) {
            s.save();
         }
         return new ArrayList<>(objects);
      }
   }

   private static BasicKvProvider providerOf(VersionedObject<?> object, BasicKvProvider target) {
      if (target != null) {
         return target;
      }
      if (!(object.getProvider() instanceof BasicKvProvider)) {
         throw new IllegalArgumentException("KV object " + object.getId()
               + " has no BasicKvProvider: " + object.getProvider());
      }
      return (BasicKvProvider) object.getProvider();
   }

   private <T extends Serializable> List<VersionedObject<T>> read(
         Predicate<Map.Entry<String, Entry>> filter) {
      List<VersionedObject<T>> result = new ArrayList<>();
      synchronized (LOCK) {
         store.refresh();
         for (Map.Entry<String, Entry> e : store.entries.entrySet()) {
            if (filter.test(e)) {
               result.add(toObject(e.getKey(), e.getValue()));
            }
         }
      }
      return result;
   }

   /** Reads pageSize keys at a time, each page after the last key of the previous one. */
   private <T extends Serializable> List<VersionedObject<T>> readByPages(
         Predicate<Map.Entry<String, Entry>> filter) {
      List<VersionedObject<T>> result = new ArrayList<>();
      String after = null;
      int read;
      do {
         read = 0;
         synchronized (LOCK) {
            store.refresh();
            Map<String, Entry> page =
                  after == null ? store.entries : store.entries.tailMap(after, false);
            for (Map.Entry<String, Entry> e : page.entrySet()) {
               if (read == pageSize) {
                  break;
               }
               read++;
               after = e.getKey();
               if (filter.test(e)) {
                  result.add(toObject(e.getKey(), e.getValue()));
               }
            }
         }
      } while (read == pageSize);
      return result;
   }

   private static Predicate<Map.Entry<String, Entry>> matching(List<SecondaryEntry> wanted) {
      return e -> {
         if (wanted == null) {
            return true;
         }
         for (SecondaryEntry w : wanted) {
            boolean found = false;
            for (String[] pair : e.getValue().secondaryKeys == null ? new String[0][]
                  : e.getValue().secondaryKeys) {
               if (Objects.equals(pair[0], w.getKey()) && Objects.equals(pair[1], w.getValue())) {
                  found = true;
                  break;
               }
            }
            if (!found) {
               return false;
            }
         }
         return true;
      };
   }

   @SuppressWarnings("unchecked")
   private <T extends Serializable> VersionedObject<T> toObject(String key, Entry entry) {
      T value;
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(entry.value))) {
         value = (T) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
         throw new KvValueUnmarshalException(new ByteArrayInputStream(entry.value), e);
      }
      List<SecondaryEntry> secondaryKeys = null;
      if (entry.secondaryKeys != null) {
         secondaryKeys = new ArrayList<>();
         for (String[] pair : entry.secondaryKeys) {
            secondaryKeys.add(new SecondaryEntryImpl(pair[0], pair[1]));
         }
      }
      VersionedObject<T> object = new VersionedObject<>(key, value, this, secondaryKeys);
      object.setVersion(entry.version);
      return object;
   }

   private static byte[] serialize(String key, Object value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(value);
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot serialize the KV value of " + key, e);
      }
      return bytes.toByteArray();
   }

   private static String[][] toPairs(List<SecondaryEntry> secondaryKeys) {
      if (secondaryKeys == null) {
         return null;
      }
      String[][] pairs = new String[secondaryKeys.size()][];
      for (int i = 0; i < pairs.length; i++) {
         pairs[i] = new String[] {secondaryKeys.get(i).getKey(), secondaryKeys.get(i).getValue()};
      }
      return pairs;
   }

   /** One stored entry: the serialized value, its version and its secondary keys. */
   private static final class Entry implements Serializable {
      private static final long serialVersionUID = 1L;
      long version;
      byte[] value;
      String[][] secondaryKeys;
   }

   /** The entries of one store name; with a file, loaded from it when it changed on disk. */
   private static final class Store {
      final File file;
      TreeMap<String, Entry> entries = new TreeMap<>();
      long fileTime;
      long fileLength;

      Store(File file) {
         this.file = file;
      }

      @SuppressWarnings("unchecked")
      void refresh() {
         if (file == null || (file.lastModified() == fileTime && file.length() == fileLength)) {
            return;
         }
         if (!file.exists()) {
            entries = new TreeMap<>();
         } else {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
               entries = (TreeMap<String, Entry>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
               throw new IllegalStateException("Cannot read KV store file " + file, e);
            }
         }
         fileTime = file.lastModified();
         fileLength = file.length();
      }

      void save() {
         if (file == null) {
            return;
         }
         try {
            Files.createDirectories(file.getParentFile().toPath());
            File tmp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
               out.writeObject(entries);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                  StandardCopyOption.ATOMIC_MOVE);
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot write KV store file " + file, e);
         }
         fileTime = file.lastModified();
         fileLength = file.length();
      }
   }
}
