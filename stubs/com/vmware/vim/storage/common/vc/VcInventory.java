/*
 * Stand-in for the storage-common VC inventory change service: hands the changes of the VC
 * stand-in's objects to the listeners started on their types. Inventory types map to VC types:
 * vm = VirtualMachine, host = HostSystem, cluster = ClusterComputeResource, datastore = Datastore.
 * Attributes are the watched property names; "true"/"false" values are passed as Booleans.
 * A listener started is first told, in one onEnter, of the objects of its types that exist
 * (the initial view), as the VC property collector does.
 */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;

public class VcInventory {
   private static final Map<String, String> VC_TYPES = Map.of(
         "vm", VcInventoryUtil.Type.VirtualMachine.toString(),
         "host", VcInventoryUtil.Type.HostSystem.toString(),
         "cluster", VcInventoryUtil.Type.ClusterComputeResource.toString(),
         "datastore", VcInventoryUtil.Type.Datastore.toString());

   private final Map<VcInventoryListener, VcStandIn.ChangeListener> _listeners =
         new ConcurrentHashMap<>();

   /**
    * Starts handing the changes of objects of the types to the listener; properties names, per
    * type, the attributes whose changes are passed to onModify (none when null).
    */
   public void startChangeListener(
         List<String> types,
         Map<String, List<String>> properties,
         VcInventoryListener listener) throws VcInventoryListenerException {
      if (types == null || types.isEmpty()) {
         throw new VcInventoryListenerException("No object type to listen on");
      }
      VcStandIn.ChangeListener change = (type, moId, kind, attributes) -> {
         String vcType = VC_TYPES.get(type);
         if (vcType == null || !types.contains(vcType)) {
            return;
         }
         ManagedObjectReference mo = VcInventoryUtil.getMo(vcType, moId);
         if (kind == VcStandIn.Change.LEAVE) {
            listener.onLeave(List.of(mo));
            return;
         }
         List<String> watched = properties == null ? null : properties.get(vcType);
         Map<String, Object> values = attributes.entrySet().stream()
               .filter(e -> kind == VcStandIn.Change.ENTER || watched != null && watched.contains(e.getKey()))
               .collect(Collectors.toMap(Map.Entry::getKey, e -> value(e.getValue())));
         if (kind == VcStandIn.Change.ENTER) {
            listener.onEnter(List.of(mo), Map.of(mo, values));
         } else if (!values.isEmpty()) {
            listener.onModify(List.of(mo), Map.of(mo, values));
         }
      };
      _listeners.put(listener, change);
      VcStandIn.get().addChangeListener(change);
      List<ManagedObjectReference> present = new ArrayList<>();
      Map<ManagedObjectReference, Map<String, Object>> presentValues = new HashMap<>();
      VC_TYPES.forEach((type, vcType) -> {
         if (types.contains(vcType)) {
            VcStandIn.get().getObjects(type).forEach((moId, attributes) -> {
               ManagedObjectReference mo = VcInventoryUtil.getMo(vcType, moId);
               present.add(mo);
               presentValues.put(mo, attributes.entrySet().stream()
                     .collect(Collectors.toMap(Map.Entry::getKey, e -> value(e.getValue()))));
            });
         }
      });
      if (!present.isEmpty()) {
         listener.onEnter(present, presentValues);
      }
   }

   public void stopChangeListener(VcInventoryListener listener) {
      VcStandIn.ChangeListener change = _listeners.remove(listener);
      if (change != null) {
         VcStandIn.get().removeChangeListener(change);
      }
   }

   private static Object value(String value) {
      return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
   }
}
