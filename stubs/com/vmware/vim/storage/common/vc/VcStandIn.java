/*
 * Stand-in for the vCenter server: one in-memory inventory that every VC-facing client of the
 * stand-ins reads and writes. Its starting content is a properties file named by the system
 * property "vc.inventory" (no file, empty inventory): "vc.guid=<guid>" and one line per object
 * attribute, "<type>.<moId>.<attribute>=<value>", e.g. "datastore.datastore-1.url=ds:///vmfs/v1/".
 * A change made through set() or remove() reaches the registered change listeners. Content
 * pushed to an object by a client (e.g. the policies pushed to a host) is kept apart from the
 * attributes (setContent/getContent) and tells no listener.
 */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.storage.common.util.PropertiesWrapper;

public final class VcStandIn {
   public static final String INVENTORY_PROPERTY = "vc.inventory";

   private static VcStandIn _instance;

   /** type -> moId -> attribute -> value */
   private final Map<String, Map<String, Map<String, String>>> _objects = new TreeMap<>();
   private final String _vcGuid;
   private final List<ChangeListener> _listeners = new CopyOnWriteArrayList<>();
   /** "<type>.<moId>.<name>" -> content pushed to the object */
   private final Map<String, Object> _content = new ConcurrentHashMap<>();

   /** What a change did to an object. */
   public enum Change {
      ENTER, MODIFY, LEAVE
   }

   /** Told of every change of the inventory, after it is made. */
   public interface ChangeListener {
      /** attributes: the changed attributes (ENTER, MODIFY) or the last ones (LEAVE). */
      void onChange(String type, String moId, Change change, Map<String, String> attributes);
   }

   private VcStandIn(Properties content) {
      for (String key : content.stringPropertyNames()) {
         String[] parts = key.split("\\.", 3);
         if (parts.length == 3) {
            set(parts[0], parts[1], parts[2], content.getProperty(key));
         }
      }
      _vcGuid = content.getProperty("vc.guid", "vc-standin");
   }

   public static synchronized VcStandIn get() {
      if (_instance == null) {
         String file = System.getProperty(INVENTORY_PROPERTY);
         _instance = new VcStandIn(file == null ? new Properties()
               : PropertiesWrapper.getProperties(file));
      }
      return _instance;
   }

   /** Forgets the inventory, so the next get() loads it again. */
   public static synchronized void reset() {
      _instance = null;
   }

   public String getVcGuid() {
      return _vcGuid;
   }

   /** moId -> attributes of every object of the type. */
   public synchronized Map<String, Map<String, String>> getObjects(String type) {
      return new TreeMap<>(_objects.getOrDefault(type, new TreeMap<>()));
   }

   /** The attributes of one object, or null when the inventory has no such object. */
   public synchronized Map<String, String> getObject(String type, String moId) {
      Map<String, String> attributes = _objects.getOrDefault(type, new TreeMap<>()).get(moId);
      return attributes == null ? null : new TreeMap<>(attributes);
   }

   public void set(String type, String moId, String attribute, String value) {
      put(type, moId, Map.of(attribute, value));
   }

   /** Sets the attributes of the object at once, adding the object when it is new. */
   public void put(String type, String moId, Map<String, String> attributes) {
      boolean created;
      synchronized (this) {
         Map<String, Map<String, String>> objects = _objects.computeIfAbsent(type, t -> new TreeMap<>());
         created = !objects.containsKey(moId);
         objects.computeIfAbsent(moId, m -> new TreeMap<>()).putAll(attributes);
      }
      fire(type, moId, created ? Change.ENTER : Change.MODIFY, attributes);
   }

   /** Removes the object; a no-op when the inventory has no such object. */
   public void remove(String type, String moId) {
      Map<String, String> attributes;
      synchronized (this) {
         attributes = _objects.getOrDefault(type, new TreeMap<>()).remove(moId);
      }
      if (attributes != null) {
         fire(type, moId, Change.LEAVE, attributes);
      }
   }

   /** Keeps content pushed to the object under the name, replacing what it held. */
   public void setContent(String type, String moId, String name, Object value) {
      _content.put(type + "." + moId + "." + name, value);
   }

   /** The content pushed to the object under the name, or null when none was. */
   public Object getContent(String type, String moId, String name) {
      return _content.get(type + "." + moId + "." + name);
   }

   /** The items of a comma separated attribute value, trimmed; none for no value. */
   public static List<String> list(String value) {
      List<String> items = new ArrayList<>();
      if (value != null) {
         for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
               items.add(item.trim());
            }
         }
      }
      return items;
   }

   public void addChangeListener(ChangeListener listener) {
      _listeners.add(listener);
   }

   public void removeChangeListener(ChangeListener listener) {
      _listeners.remove(listener);
   }

   private void fire(String type, String moId, Change change, Map<String, String> attributes) {
      for (ChangeListener listener : _listeners) {
         listener.onChange(type, moId, change, attributes);
      }
   }
}
