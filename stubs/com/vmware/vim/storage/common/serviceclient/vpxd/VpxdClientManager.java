/*
 * Stand-in for the vCenter (vpxd) client: works against the VC stand-in inventory.
 * VMOMI stubs (createVmomiStub): a Datastore lists the hosts of "datastore.<moId>.hosts" (host
 * moIds, in mount order); a HostSystem's vSAN internal system (reference value: the host moId)
 * sets the policy of a vSAN object as "vsanobject.<uuid>.policy"; it fails with a RuntimeFault
 * for an object the inventory has no "vsanobject.<uuid>.datastore" for and, with the message, for
 * a host with "host.<moId>.vsanFailure=<message>".
 */
package com.vmware.vim.storage.common.serviceclient.vpxd;

import java.util.Arrays;
import java.util.Map;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.storage.common.vc.VcStandInClient;

public class VpxdClientManager extends VcStandInClient {
   public String getVcServerGuid() {
      return connection().getVcGuid();
   }

   /** The managers of the connected VC; a client not connected yet is a VpxdException. */
   public VpxdServiceContentHelper getServiceContentHelper() throws VpxdException {
      try {
         return new VpxdServiceContentHelper(connection());
      } catch (IllegalStateException e) {
         throw new VpxdException("Not connected to vCenter", e);
      }
   }

   /** A stub of the managed object of the type with the moId (see the top of this file). */
   public <T extends ManagedObject> T createVmomiStub(Class<T> type, String moId) {
      return createVmomiStub(type, new ManagedObjectReference(type.getSimpleName(), moId));
   }

   public <T extends ManagedObject> T createVmomiStub(Class<T> type, ManagedObjectReference ref) {
      VcStandIn vc = connection();
      String moId = ref.getValue();
      if (type == Datastore.class) {
         return type.cast(new Datastore() {
            @Override
            public ManagedObjectReference _getRef() {
               return ref;
            }

            @Override
            public HostMount[] getHost() {
               Map<String, String> attributes = vc.getObject("datastore", moId);
               String hosts = attributes == null ? null : attributes.get("hosts");
               return hosts == null ? new HostMount[0] : Arrays.stream(hosts.split(","))
                     .map(host -> new HostMount(new ManagedObjectReference("HostSystem",
                           host.trim()))).toArray(HostMount[]::new);
            }
         });
      }
      if (type == HostSystem.class) {
         return type.cast(new HostSystem() {
            @Override
            public ManagedObjectReference _getRef() {
               return ref;
            }

            @Override
            public ConfigManager getConfigManager() {
               return new ConfigManager(new ManagedObjectReference("HostVsanInternalSystem", moId));
            }
         });
      }
      if (type == VsanInternalSystem.class) {
         return type.cast(new VsanInternalSystem() {
            @Override
            public ManagedObjectReference _getRef() {
               return ref;
            }

            @Override
            public void reconfigureDomObject(String uuid, String policy) {
               Map<String, String> host = vc.getObject("host", moId);
               if (host != null && host.get("vsanFailure") != null) {
                  throw new RuntimeFault(host.get("vsanFailure"));
               }
               if (vc.getObject("vsanobject", uuid) == null) {
                  throw new RuntimeFault("vSAN object not found: " + uuid);
               }
               vc.set("vsanobject", uuid, "policy", policy);
            }
         });
      }
      throw new IllegalArgumentException("No VMOMI stub for " + type.getName());
   }
}
