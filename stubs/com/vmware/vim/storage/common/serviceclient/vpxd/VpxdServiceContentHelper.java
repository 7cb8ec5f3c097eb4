/*
 * Stand-in for the vCenter service content helper: the VC managers, working on the VC stand-in.
 * VStorageObjectManager: the first class disks of the inventory (see VStorageObjectManager).
 * Event manager: each posted event is kept as inventory object "event.<n>" (n = 1, 2, ... in
 * posting order) with attributes eventTypeId, objectId, objectType, objectName, userName,
 * severity, createdTime (epoch millis) and arguments ("key=value,key=value").
 * IO filter manager: the rules of a policy are kept as "iofilterpolicy.<policyId>.filters"
 * ("vibId@type,vibId@type"); while "iofilterpolicy.<policyId>.failures" is above 0 an update of the
 * policy fails with a RuntimeFault and lowers it by one.
 * Option manager: the advanced settings are the lines "option.<key>=<value>" of the inventory
 * (e.g. "option.config.vpxd.vsan.hostaffinity.enable=true").
 */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.vmware.vim.binding.vim.EventManager;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.Future;

public class VpxdServiceContentHelper {
   private final VcStandIn _vc;

   public VpxdServiceContentHelper(VcStandIn vc) {
      _vc = vc;
   }

   public VStorageObjectManager getVStorageObjectManager() {
      return new VStorageObjectManager(_vc);
   }

   public EventManager getEventManager() {
      return new EventManager() {
         @Override
         public ManagedObjectReference _getRef() {
            return new ManagedObjectReference("EventManager", "EventManager");
         }

         @Override
         public void postEvent(EventEx event, TaskInfo taskInfo) {
            Map<String, String> attributes = new HashMap<>();
            put(attributes, "eventTypeId", event.getEventTypeId());
            put(attributes, "objectId", event.getObjectId());
            put(attributes, "objectType", event.getObjectType());
            put(attributes, "objectName", event.getObjectName());
            put(attributes, "userName", event.getUserName());
            put(attributes, "severity", event.getSeverity());
            put(attributes, "createdTime",
                  event.getCreatedTime() == null ? null : event.getCreatedTime().getTimeInMillis());
            put(attributes, "arguments", event.getArguments() == null ? null
                  : Arrays.stream(event.getArguments()).map(a -> a.getKey() + "=" + a.getValue())
                        .collect(Collectors.joining(",")));
            synchronized (_vc) {
               _vc.put("event", String.valueOf(_vc.getObjects("event").size() + 1), attributes);
            }
         }
      };
   }

   public IoFilterManager getIoFilterManager() {
      return new IoFilterManager() {
         @Override
         public ManagedObjectReference _getRef() {
            return new ManagedObjectReference("IoFilterManager", "IoFilterManager");
         }

         @Override
         public void updateIoFilterPolicy(String policyId, SpbmIoFilterInfo[] filterInfo) {
            synchronized (_vc) {
               Map<String, String> policy = _vc.getObject("iofilterpolicy", policyId);
               int failures = policy == null ? 0 : Integer.parseInt(policy.getOrDefault("failures", "0"));
               if (failures > 0) {
                  _vc.set("iofilterpolicy", policyId, "failures", String.valueOf(failures - 1));
                  throw new RuntimeFault("IO filter policy update of " + policyId + " failed");
               }
               _vc.set("iofilterpolicy", policyId, "filters", Arrays.stream(filterInfo)
                     .map(i -> i.getId() + "@" + i.getType()).collect(Collectors.joining(",")));
            }
         }
      };
   }

   public OptionManager getOptionManager() {
      return new OptionManager() {
         @Override
         public ManagedObjectReference _getRef() {
            return new ManagedObjectReference("OptionManager", "VpxSettings");
         }

         @Override
         public void queryView(String name, Future<OptionValue[]> result) {
            List<OptionValue> options = new ArrayList<>();
            _vc.getObjects("option").forEach((first, attributes) -> attributes.forEach(
                  (rest, value) -> {
                     String key = first + "." + rest;
                     if (name.endsWith(".") ? key.startsWith(name) : key.equals(name)) {
                        options.add(new OptionValue(key, value));
                     }
                  }));
            result.set(options.toArray(new OptionValue[0]));
         }
      };
   }

   private static void put(Map<String, String> attributes, String name, Object value) {
      if (value != null) {
         attributes.put(name, value.toString());
      }
   }
}
