/*
 * Shared static operations for reading, writing and deleting serializable objects in a key-value
 * store through KvProvider and KvManager. Store keys are derived by reflection: at class load,
 * every private static single-argument getKey method is registered by its parameter class, and
 * getObjectKey dispatches on an object's exact runtime class. Writes wrap each object in a
 * VersionedObject carrying its key and the secondary index entries from a caller-supplied getter;
 * deletes first fetch the stored versions so the delete carries them. Reads unwrap
 * VersionedObjects and skip null entries. Most store failures are rethrown as
 * PersistenceOperationException.
 */
package com.vmware.pbm.persistence.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;
import com.vmware.vim.binding.impl.cis.kvlocal.SecondaryEntryImpl;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.compliance.VsanComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.KvManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

public class PersistenceManagerHelper {
   private static final Logger logger = SPSLoggerFactory.getLogger
         (PersistenceManagerHelper.class);

   /**
    * Maps an exact parameter class to its getKey overload. It is filled once by the static block
    * below and only read afterwards; lookups use getClass(), so a subclass of a registered type is
    * not found.
    */
   private static Map<Class<?>, Method> methodMap = new HashMap<>();

   /**
    * Produces no secondary index entries, for types that need none.
    */
   private static final Function<Object, List<SecondaryEntry>> NULL_SECONDARY_KEYS_GETTER =
         (Object e) -> null;

   /**
    * Indexes association data by profile id and entity object type; both the profile id and the
    * entity must be non-null or this throws NullPointerException.
    */
   public static final Function<EntityAssociationData, List<SecondaryEntry>>
         ASSOCATION_DATA_SECONDARY_KEYS_GETTER = (EntityAssociationData ead) ->
         Arrays.asList(new SecondaryEntryImpl("profileId", ead.getProfileId().getUniqueId()),
                       new SecondaryEntryImpl("entityObjectType", ead.getEntity().getObjectType()));
   /**
    * Compliance status is always indexed; the profile id entry is added only when a profile is
    * set, so a result without a profile yields one entry.
    */
   public static final Function<ComplianceResult, List<SecondaryEntry>> CR_SECONDARY_KEYS_GETTER = (ComplianceResult cr) -> {
      List<SecondaryEntry> secondaryKeys = new ArrayList<>();
      secondaryKeys.add(new SecondaryEntryImpl("complianceStatus", cr.getComplianceStatus()));
      if (cr.getProfile() != null) {
         secondaryKeys.add(new SecondaryEntryImpl("profileId", cr.getProfile().getUniqueId()));
      }
      return secondaryKeys;
   };
   public static final Function<CapabilityBasedProfile, List<SecondaryEntry>>
         CBP_SECONDARY_KEYS_GETTER = (CapabilityBasedProfile cbp) -> {
      List<SecondaryEntry> secondaryKeys = new ArrayList<>();
      secondaryKeys.add(new SecondaryEntryImpl("profileCategory", cbp.getProfileCategory()));
      // A name containing a backslash or a double quote is left out of the index, and only the
      // category entry is kept.
      if (!cbp.getName().contains("\\") && !cbp.getName().contains("\"")) {
         secondaryKeys.add(new SecondaryEntryImpl("name", cbp.getName()));
      }
      return secondaryKeys;
   };

   static {
      // This runs after methodMap is initialised because static initialisers execute in textual
      // order and the map is declared above.
      initMap();
   }

   /**
    * The unchecked cast cannot fail when the function is applied, because it ignores its argument
    * and always returns null.
    */
   @SuppressWarnings("unchecked")
   public static <T> Function<T, List<SecondaryEntry>> nullSecondaryKeysGetter() {
      return (Function<T, List<SecondaryEntry>>) NULL_SECONDARY_KEYS_GETTER;
   }

   /**
    * Scans this class's declared methods and registers each private static method named getKey
    * with exactly one parameter, keyed by that parameter type. Adding a key extractor for a new
    * type therefore only needs a new overload of that shape.
    */
   private static void initMap() {
      Method[] allMethods = PersistenceManagerHelper.class.getDeclaredMethods();
      for (Method m : allMethods) {
         if (m.getName().equals("getKey") &&
               Modifier.isStatic(m.getModifiers()) &&
               Modifier.isPrivate(m.getModifiers())) {

            Class<?>[] parameterType = m.getParameterTypes();
            if (parameterType.length == 1) {
               methodMap.put(parameterType[0], m);
            }
         }
      }
      logger.info("Method serializer map = {}",methodMap);
   }

   public static <T extends Serializable> Collection<T> getAll(KvProvider provider) {

      try {
         List<VersionedObject<T>> versionedObjects = provider.getAll();
         return getVersionToObject(versionedObjects);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * The keys are looked up in one provider call. Only the map's values are returned, so order
    * follows the map, and null values are dropped.
    */
   public static <T extends Serializable> Collection<T> get(KvProvider provider,
                                                            Collection<String> keys) {
      Preconditions.checkNotNull(keys, "Input keys is null");
      try {
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);
         Collection<VersionedObject<T>> results = existingObjects.values();
         return getVersionToObject(results);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public static <T extends Serializable> Collection<T> batchGet(KvProvider provider,
                                                                 Collection<String> keys,
                                                                 int batchSize) {
      Preconditions.checkNotNull(keys, "Input keys is null");
      try {
         // Splits the keys into consecutive chunks of at most batchSize; for example 250 keys with
         // batchSize 100 give sublists of 100, 100 and 50, so there are three provider calls. A
         // batchSize of zero or less makes partition throw, which is wrapped below.
         List<List<String>> entityKeyList = Lists.partition(new ArrayList<String>(keys), batchSize);
         Collection<VersionedObject<T>> resultSet =
               new ArrayList<VersionedObject<T>>();
         for (List<String> entityKeySubList : entityKeyList) {
            Map<String, VersionedObject<T>> existingObjects = provider.batchGet(entityKeySubList);
            resultSet.addAll(existingObjects.values());
         }
         return getVersionToObject(resultSet);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }

   }

   /**
    * Each object becomes a VersionedObject built from its reflected key, the provider and its
    * secondary entries, and all of them are written in a single batchPutEx call. The returned
    * values come from the stored results, not the inputs. An object whose class has no getKey
    * overload fails with IllegalArgumentException, wrapped as PersistenceOperationException.
    */
   public static <T extends Serializable> Collection<T> insert(KvManager kvManager,
                                                               KvProvider provider,
                                                               Collection<T> objects,
                                                               Function<T,
                                                               List<SecondaryEntry>>
                                                               secondaryKeysGetter) {
      Preconditions.checkNotNull(objects, "Input objects is null");
      try {
         List<VersionedObject<T>> objectList = new ArrayList<>(objects.size());
         for (T object : objects) {
            VersionedObject<T> vobject =
                  new VersionedObject<T>(getObjectKey(object), object, provider,
                                         secondaryKeysGetter.apply(object));
            objectList.add(vobject);
         }
         List<VersionedObject<T>> result = kvManager.batchPutEx(objectList);
         return getVersionToObject(result);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public static <T extends Serializable> Collection<T> update(KvManager kvManager,
                                                               KvProvider provider,
                                                               Collection<T> objects,
                                                               Function<T,
                                                               List<SecondaryEntry>>
                                                               secondaryKeysGetter) {
      // Update and insert share one path, since batchPutEx writes by key either way.
      return insert(kvManager, provider, objects, secondaryKeysGetter);
   }

   public static <T extends Serializable> void delete(KvManager kvManager,
                                                      KvProvider provider,
                                                      Collection<T> objects) {
      Preconditions.checkNotNull(objects, "Input objects is null");
      try {
         Collection<String> keys = getObjectKeys(objects);
         // Requires one key per object; getObjectKeys throws rather than skip an object, so a
         // mismatch would otherwise surface there.
         Preconditions.checkArgument(keys != null && keys.size() == objects.size(),
               "Failed to find keys for objects %s.", objects);
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);
         List<VersionedObject<? extends Serializable>> objectList =
               new ArrayList<>(objects.size());
         for (T object : objects) {
            VersionedObject<T> vobject = existingObjects.get(getObjectKey(object));
            if (vobject == null) {
               logger.warn("{} not found in kv store. Skipping deletion.", object);
               continue;
            }
            // The stored version is kept while its value is replaced by the caller's object, so
            // the batch delete carries the version that was just read.
            vobject.setValue(object);
            objectList.add(vobject);
         }
         kvManager.batchDelete(objectList);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);

      }
   }

   public static <T extends Serializable> void deleteWithKeys(KvManager kvManager,
                                                              KvProvider provider,
                                                              Collection<String> keys) {
      Preconditions.checkNotNull(keys, "Input keys is null");
      try {
         // Keys absent from the store are skipped with a warning, so deleting unknown keys is not
         // an error.
         Map<String, VersionedObject<T>> existingObjects = provider.batchGet(keys);

         List<VersionedObject<? extends Serializable>> objectList = new ArrayList<>(keys.size());
         for (String key : keys) {
            VersionedObject<T> vobject = existingObjects.get(key);
            if (vobject == null) {
               logger.warn("{} not found in kv store. Skipping deletion.", key);
               continue;
            }
            objectList.add(vobject);
         }
         kvManager.batchDelete(objectList);
      } catch (Exception e) {
         throw new PersistenceOperationException(e.getMessage(), e);

      }
   }

   /**
    * Returns one key per object in iteration order; duplicate objects give duplicate keys.
    */
   private static <T> Collection<String> getObjectKeys(Collection<T> objects) {
      Collection<String> keys = new ArrayList<>(objects.size());
      for (T object : objects) {
         keys.add(getObjectKey(object));
      }
      return keys;
   }

   @SuppressWarnings("unchecked")
   private static <T> String getObjectKey(T object) {

      // A null object throws NullPointerException here, outside this method's try; public callers
      // wrap it as PersistenceOperationException.
      if (!methodMap.containsKey(object.getClass())) {
         throw new IllegalArgumentException("Invalid class type");
      }
      Method method = methodMap.get(object.getClass());
      try {
         // The target is static, so the receiver is null. If getKey throws or returns null, the
         // exception or the toString call fails and is reported as IllegalArgumentException.
         return method.invoke(null, object).toString();
      } catch (Exception e) {
         logger.error("Error occured during serializer method invocation for  {}",object.getClass()
               .getSimpleName());
         throw new IllegalArgumentException("Invalid class type");
      }
   }

   /**
    * The getKey overloads are reached only by reflection through methodMap, which is why the
    * unused warning is suppressed; each key is the entity's key.
    */
   @SuppressWarnings("unused")
   private static String getKey(ComplianceResult object) {
      return object.getEntity().getKey();
   }

   @SuppressWarnings("unused")
   private static String getKey(VsanComplianceResult object) {
      return object.getEntity().getKey();
   }

   @SuppressWarnings("unused")
   private static String getKey(RollupComplianceResult object) {
      return object.getEntity().getKey();
   }

   @SuppressWarnings("unused")
   private static String getKey(FcdInfo object) {
      // Unlike the other overloads, this key is the FCD id, not an entity key.
      return object.getFcdId();
   }

   @SuppressWarnings("unused")
   private static String getKey(EntityAssociationData object) {
      return object.getEntity().getKey();
   }

   /**
    * Null entries are skipped, so the result can be shorter than the input; a null input
    * collection throws NullPointerException.
    */
   public static <T extends Serializable> Collection<T> getVersionToObject(Collection<VersionedObject<T>> input) {
      Collection<T> result = new ArrayList<T>(input.size());
      for (VersionedObject<T> item : input) {
         if (item == null) {
            continue;
         }
         result.add(item.getValue());
      }
      return result;
   }

   public static List<SecondaryEntry> createSecondaryKeys(
         Map<String, String> secondaryKeyMap) { // null values are ignored;
      List<SecondaryEntry> secondaryKeys = new ArrayList<SecondaryEntry>();
      for (Map.Entry<String, String> entry : secondaryKeyMap.entrySet()) {
         // Entries with a null key are dropped as well; for example {"a": "x", "b": null} yields a
         // single entry a=x.
         if (entry.getKey() != null && entry.getValue() != null) {
            SecondaryEntry secondaryKey = new SecondaryEntryImpl();
            secondaryKey.setKey(entry.getKey());
            secondaryKey.setValue(entry.getValue());
            secondaryKeys.add(secondaryKey);
         }
      }
      return secondaryKeys;
   }

}
