/* Stand-in for the VMOMI server: the in-process server whose managed objects are registered under their references and looked up again by them. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One server per process: a reference is its type and value (the server GUID is not part of it).
 * Registering an object under a reference that is taken replaces the earlier object.
 */
public class Server {
   private static final Map<String, ManagedObject> OBJECTS = new ConcurrentHashMap<>();

   /** Serves the managed objects: each is registered under its own reference. */
   public Server(List<ManagedObject> managedObjects) {
      for (ManagedObject managedObject : managedObjects) {
         OBJECTS.put(key(managedObject._getRef()), managedObject);
      }
   }

   /** Serves one more managed object, under its own reference. */
   public static void register(ManagedObject managedObject) {
      OBJECTS.put(key(managedObject._getRef()), managedObject);
   }

   /** The managed object registered under the reference, or null. */
   public static ManagedObject getManagedObject(ManagedObjectReference ref) {
      return ref == null ? null : OBJECTS.get(key(ref));
   }

   private static String key(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }
}
