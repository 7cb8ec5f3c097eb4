/*
 * Stand-in for the provider side of SMS (the VASA providers it has registered and their data).
 * The providers are objects of type "provider" of the VC stand-in inventory (-Dvc.inventory):
 *   provider.<id>.version=<VASA version: 1.0, 1.5, 2.0, 3.0>
 *   provider.<id>.url=<url>
 *   provider.<id>.namespace=<namespace of the provider>
 *   provider.<id>.capability.<capabilityId>=<name>          VASA 1.0: a storage capability
 *   provider.<id>.schema.<schemaNamespace>=<capabilityId>,... VASA 1.5+: a capability schema, one
 *      string property per capability (an IO filter namespace makes it an IO filter schema)
 *   provider.<id>.profile.<profileId>=<capabilityId>:<value>,... VASA 1.5+: a resource capability
 *      profile; the namespace of each capability is the schema that lists it
 *   provider.<id>.storage.<storageId>=<id>,...  the capabilities (1.0) or profiles (1.5+) of a
 *      storage: a datastore storage id or a storage container
 *   provider.<id>.replicationGroup.<entity>=<faultDomainId>:<deviceGroupId>  the replication group
 *      of an entity on the provider's storage: <entity> is the VM moId (VM home) or
 *      <vmMoId>.<diskKey> (a virtual disk)
 *   provider.<id>.sourceGroup.<deviceGroupId>=<faultDomainId>:<deviceGroupId>,...  a source
 *      replication group and the target groups it replicates to
 *   provider.<id>.targetGroup.<deviceGroupId>=<state>  a target replication group and its
 *      replication state (SOURCE, TARGET, FAILEDOVER, INTEST, REMOTE_FAILEDOVER)
 * add, sync and remove call the registered provider listeners, add runs the validators first.
 */
package com.vmware.vim.sms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.binding.impl.vim.vm.replication.DeviceGroupIdImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.FaultDomainIdImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationGroupIdImpl;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.sms.storage.replication.QueryReplicationGroupSuccessResult;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.fault.ProviderValidationException;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.ValidationRequest;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.storage.common.vc.VcStandIn;

public class SmsStandIn {
   public static final String PROVIDER = "provider";

   private final Set<String> _registered = ConcurrentHashMap.newKeySet();
   private final List<ProviderListener> _providerListeners = new CopyOnWriteArrayList<>();
   private final List<VasaListener> _vasaListeners = new CopyOnWriteArrayList<>();
   private final VasaProviderValidationManager _validationManager =
         new VasaProviderValidationManager();
   private volatile String _lastSyncTimeUpdatedVp;
   private volatile String _unregisteredVp;

   public VasaProviderValidationManager getValidationManager() {
      return _validationManager;
   }

   public void addProviderListener(ProviderListener listener) {
      _providerListeners.add(listener);
   }

   public void addVasaListener(VasaListener listener) {
      _vasaListeners.add(listener);
   }

   public void removeVasaListener(VasaListener listener) {
      _vasaListeners.remove(listener);
   }

   /** Every provider of the inventory, by id. */
   public Set<String> getInventoryProviders() {
      return new TreeSet<>(VcStandIn.get().getObjects(PROVIDER).keySet());
   }

   /**
    * Registers the provider of the inventory: the validators must accept it, then it is synced.
    */
   public void addProvider(String providerId)
         throws ProviderNotFoundException, ProviderValidationException {
      ProviderSyncInfo syncInfo = toSyncInfo(getInventoryProvider(providerId));
      // The validators query the provider being registered.
      _registered.add(providerId);
      try {
         _validationManager.validate(new ValidationRequest(syncInfo));
      } catch (ProviderValidationException e) {
         _registered.remove(providerId);
         throw e;
      }
      syncProvider(providerId);
   }

   /** Tells the provider listeners that the registered provider was synced. */
   public void syncProvider(String providerId) throws ProviderNotFoundException {
      ProviderSyncInfo syncInfo = toSyncInfo(getProvider(providerId));
      _lastSyncTimeUpdatedVp = providerId + "@" + System.currentTimeMillis();
      for (ProviderListener listener : _providerListeners) {
         listener.syncVasaProvider(syncInfo);
      }
   }

   /** Unregisters the provider, drops it from the inventory and tells the provider listeners. */
   public void removeProvider(String providerId) throws ProviderNotFoundException {
      getProvider(providerId);
      _registered.remove(providerId);
      VcStandIn.get().remove(PROVIDER, providerId);
      _unregisteredVp = providerId;
      for (ProviderListener listener : _providerListeners) {
         listener.removeVasaProvider(providerId);
      }
   }

   /** The registered provider. */
   public VasaProviderInfo getProvider(String providerId) throws ProviderNotFoundException {
      if (!_registered.contains(providerId)) {
         throw new ProviderNotFoundException("Provider not registered: " + providerId);
      }
      return getInventoryProvider(providerId);
   }

   /** The attributes of the registered provider. */
   public Map<String, String> getAttributes(String providerId) throws ProviderNotFoundException {
      getProvider(providerId);
      return VcStandIn.get().getObject(PROVIDER, providerId);
   }

   /** The attributes "<prefix><key>=<value>" of the registered provider, by key. */
   public Map<String, String> getAttributes(String providerId, String prefix)
         throws ProviderNotFoundException {
      Map<String, String> result = new TreeMap<>();
      getAttributes(providerId).forEach((attribute, value) -> {
         if (attribute.startsWith(prefix)) {
            result.put(attribute.substring(prefix.length()), value);
         }
      });
      return result;
   }

   public String getLastSyncTimeUpdatedVp() {
      return _lastSyncTimeUpdatedVp;
   }

   public String getUnregisteredVp() {
      return _unregisteredVp;
   }

   /**
    * The info of each group (by its device group id) from the "sourceGroup" and "targetGroup"
    * lines of the registered providers; a group none of them lists gets a result with a fault.
    */
   public GroupOperationResult[] queryReplicationGroupInfo(ReplicationGroupId[] groupIds) {
      List<GroupOperationResult> results = new ArrayList<>();
      for (ReplicationGroupId groupId : groupIds) {
         GroupInfo info = null;
         for (String providerId : _registered) {
            Map<String, String> attributes = VcStandIn.get().getObject(PROVIDER, providerId);
            String deviceGroup = groupId.getDeviceGroupId().getId();
            if (attributes.containsKey("sourceGroup." + deviceGroup)) {
               List<SourceGroupInfo.ReplicationTargetInfo> replicas = new ArrayList<>();
               for (String target : VcStandIn.list(attributes.get("sourceGroup." + deviceGroup))) {
                  replicas.add(new SourceGroupInfo.ReplicationTargetInfo(replicationGroupId(target)));
               }
               info = new SourceGroupInfo(groupId,
                     replicas.toArray(new SourceGroupInfo.ReplicationTargetInfo[0]));
            } else if (attributes.containsKey("targetGroup." + deviceGroup)) {
               info = new TargetGroupInfo(groupId, attributes.get("targetGroup." + deviceGroup));
            }
         }
         results.add(info != null ? new QueryReplicationGroupSuccessResult(groupId, info)
               : new GroupOperationResult(groupId, new MethodFault[] {
                     new MethodFault("Replication group not found: " + groupId) }));
      }
      return results.toArray(new GroupOperationResult[0]);
   }

   /** A replication group id "<faultDomainId>:<deviceGroupId>". */
   public static ReplicationGroupId replicationGroupId(String value) {
      int colon = value.indexOf(':');
      return new ReplicationGroupIdImpl(new FaultDomainIdImpl(value.substring(0, colon)),
            new DeviceGroupIdImpl(value.substring(colon + 1)));
   }

   private static VasaProviderInfo getInventoryProvider(String providerId)
         throws ProviderNotFoundException {
      Map<String, String> attributes = VcStandIn.get().getObject(PROVIDER, providerId);
      if (attributes == null) {
         throw new ProviderNotFoundException("Provider not found: " + providerId);
      }
      return new VasaProviderInfo(providerId, attributes.get("url"), attributes.get("namespace"),
            attributes.get("version"));
   }

   private static ProviderSyncInfo toSyncInfo(VasaProviderInfo info) {
      return new ProviderSyncInfo(info.getUid(), info.getUrl(), info.getNamespace(),
            info.getVasaVersion());
   }
}
