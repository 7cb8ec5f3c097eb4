/*
 * Stand-in for the tagging data of the vCenter server, kept in the VC stand-in inventory:
 * "category.<id>.name=<name>", "tag.<id>.name=<name>", "tag.<id>.category=<category id>" and, on
 * any object, "<type>.<moId>.tags=<tag id>,<tag id>,..." (e.g. "datastore.datastore-1.tags=tag-1").
 * Every change of an object's tags (set, or the object leaving) gets the next generation number;
 * objects already tagged when the tagging data is first read get the first numbers. Tags and
 * categories created through the tag manager also get "tag.<id>.description",
 * "category.<id>.description" and "category.<id>.cardinality=<single|multiple>" (none counts as
 * multiple).
 */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class VcTagging {
   public static final String TAGS = "tags";

   /** VC type names to the inventory types. */
   private static final Map<String, String> INVENTORY_TYPES = Map.of(
         "Datastore", "datastore", "VirtualMachine", "vm", "HostSystem", "host",
         "ClusterComputeResource", "cluster");

   private static VcTagging _instance;

   private final VcStandIn _vc;
   /** "<type>.<moId>" -> generation of its last tag change */
   private final Map<String, Long> _generations = new ConcurrentHashMap<>();
   private long _generation;

   private VcTagging(VcStandIn vc) {
      _vc = vc;
      vc.addChangeListener((type, moId, change, attributes) -> {
         if (attributes.containsKey(TAGS)) {
            changed(type, moId);
         }
      });
      for (String type : INVENTORY_TYPES.values()) {
         vc.getObjects(type).forEach((moId, attributes) -> {
            if (attributes.containsKey(TAGS)) {
               changed(type, moId);
            }
         });
      }
   }

   /** The tagging data of the current VC stand-in. */
   public static synchronized VcTagging get() {
      VcStandIn vc = VcStandIn.get();
      if (_instance == null || _instance._vc != vc) {
         _instance = new VcTagging(vc);
      }
      return _instance;
   }

   private synchronized void changed(String type, String moId) {
      _generations.put(type + "." + moId, ++_generation);
   }

   public VcStandIn getVc() {
      return _vc;
   }

   /** The inventory type of a VC type name, e.g. "datastore" of "Datastore"; null when unknown. */
   public static String inventoryType(String vcType) {
      return INVENTORY_TYPES.get(vcType);
   }

   /** The ids of the tags attached to the object; empty when it has none or does not exist. */
   public List<String> getAttachedTagIds(String type, String moId) {
      Map<String, String> attributes = type == null ? null : _vc.getObject(type, moId);
      String tags = attributes == null ? null : attributes.get(TAGS);
      if (tags == null || tags.isEmpty()) {
         return Collections.emptyList();
      }
      return Arrays.asList(tags.split(","));
   }

   /** Sets the tags attached to the object (a change of its tags). */
   public void setAttachedTagIds(String type, String moId, List<String> tagIds) {
      _vc.set(type, moId, TAGS, String.join(",", tagIds));
   }

   /** Detaches the tag from every object carrying it. */
   public void detachFromAll(String tagId) {
      for (String type : INVENTORY_TYPES.values()) {
         for (String moId : _vc.getObjects(type).keySet()) {
            List<String> tagIds = new ArrayList<>(getAttachedTagIds(type, moId));
            if (tagIds.remove(tagId)) {
               setAttachedTagIds(type, moId, tagIds);
            }
         }
      }
   }

   /** The attributes of the tag (name, category), or null when there is no such tag. */
   public Map<String, String> getTag(String tagId) {
      return _vc.getObject("tag", tagId);
   }

   /** category id -> name of every category. */
   public Map<String, String> getCategoryNames() {
      Map<String, String> names = new TreeMap<>();
      _vc.getObjects("category").forEach((id, attributes) -> names.put(id, attributes.get("name")));
      return names;
   }

   /** moIds of the objects of the type whose tags changed after the generation, with their generation. */
   public Map<String, Long> getChangedSince(String type, long generation) {
      Map<String, Long> changed = new TreeMap<>();
      _generations.forEach((key, gen) -> {
         if (gen > generation && key.startsWith(type + ".")) {
            changed.put(key.substring(type.length() + 1), gen);
         }
      });
      return changed;
   }

   /** The object URI "urn:vmomi:<VC type>:<moId>:<VC guid>". */
   public String objectUri(String vcType, String moId) {
      return "urn:vmomi:" + vcType + ":" + moId + ":" + _vc.getVcGuid();
   }

   /**
    * The [VC type, moId] of an object URI "urn:vmomi:<VC type>:<moId>:<VC guid>" of this VC, or
    * null for another VC or another form.
    */
   public String[] parseObjectUri(String uri) {
      String[] parts = uri.split(":", 5);
      if (parts.length != 5 || !"urn".equals(parts[0]) || !"vmomi".equals(parts[1])
            || !_vc.getVcGuid().equals(parts[4])) {
         return null;
      }
      return new String[] { parts[2], parts[3] };
   }
}
