package com.vmware.pbm.vc.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcInventory;
import com.vmware.vim.storage.common.vc.VcInventoryListener;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQueryConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;

/**
 * The HostAddListener listens to addition and removal of hosts in VC. It also listens to
 * powerOn/PowerOff of hosts and VSAN enablement/disablement on hosts.
 * It initializes the host state and syncs on add/PowerON/VSAN enablement and clears the host
 * state on removal/powerOff/VSAN disablement.
 */
public class HostAddListener implements VcInventoryListener {

   private static final Logger logger = SPSLoggerFactory.getLogger(HostAddListener.class);

   private final VcInventory vcInventory;
   private final HostSyncManager hostSyncManager;

   /**
    * Constructor
    */
   public HostAddListener(VcInventory vcInventory, HostSyncManager hostSyncManager) {
      // Only vcInventory is null-checked; hostSyncManager is assumed non-null by every callback.
      this.vcInventory = Preconditions.checkNotNull(vcInventory, "vcInventory");
      this.hostSyncManager = hostSyncManager;
   }

   /**
    * Listeners which implement this method will be notified of the ManagedObjectReferences when the
    * observing entities enter the view.
    *
    * @param objects
    *    the list of ManagedObjectReferences which have associated observed entities which either
    *    now exist or have been changed to the specified properties.
    * @param propertiesMap
    *    Map describing the properties that have been observed as part of the onEnter or onModify
    *    call.
    */
   @Override
   public void onEnter(
         List<ManagedObjectReference> objects,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap) {

      String hostType = VcInventoryUtil.Type.HostSystem.toString();

      // Only HostSystem objects are kept; other types in the notification are ignored.
      List<String> validHostMoIds = objects.stream()
            .filter(mo -> mo.getType().equals(hostType))
            .map(host -> host.getValue())
            .collect(Collectors.toList());

      validHostMoIds.forEach(hostMoId -> logger.debug("Host has been added to VC :{}", hostMoId));

      hostSyncManager.initializeHostStateAndSync(validHostMoIds);
   }

   /**
    * Listeners which implement this method will be notified when observed properties of entities
    * change.
    *
    * @param objects
    *    the list of ManagedObjectReferences which have associated observed entities which either
    *    now exist or have been changed to the specified properties.
    * @param propertiesMap
    *    Map describing the properties that have been observed as part of the onEnter or onModify
    *    call.
    */
   @Override
   public void onModify(
         List<ManagedObjectReference> objects,
         Map<ManagedObjectReference, Map<String, Object>> propertiesMap) {

      // Each changed property is handled separately, so a host reporting several properties at
      // once can be initialized and cleared in the same call, in map iteration order.
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> mp : propertiesMap.entrySet()) {
         for (String property : mp.getValue().keySet()) {
            // These property names must match those registered in startListener, or the change is
            // logged as unknown.
            if (property.equals("summary.runtime.powerState")) {
               // A null value for the power state would throw here.
               String powerState = mp.getValue().get(property).toString();
               String hostMoId = mp.getKey().getValue();
               // Power states other than on and off, such as standby, cause no action.
               if (powerState.equals(VcQueryConstants.HOST_POWERED_ON)) {
                  logger.debug("Host has been powered on :{}", hostMoId);
                  hostSyncManager.initializeHostStateAndSync(Lists.newArrayList(hostMoId));
               } else if (powerState.equals(VcQueryConstants.HOST_POWERED_OFF)) {
                  logger.debug("Host has been powered off :{}", hostMoId);
                  hostSyncManager.clearHostState(Arrays.asList(hostMoId));
               }
            } else if (property.equals("config.vsanHostConfig.enabled")) {
               // A null value is treated as false, so a missing vSAN flag clears the host state.
               boolean vsanHostConfigState = BooleanUtils.toBoolean((Boolean) mp.getValue().get(property));
               String hostMoId = mp.getKey().getValue();
               if (vsanHostConfigState) {
                  logger.debug("vSAN has been enabled on host :{}", hostMoId);
                  hostSyncManager.initializeHostStateAndSync(Lists.newArrayList(hostMoId));
               } else {
                  logger.debug("vSAN has been disabled on host :{}", hostMoId);
                  hostSyncManager.clearHostState(Arrays.asList(hostMoId));
               }
            } else {
               logger.debug("Unknown property received from propery collector. Ignoring...");
            }
         }
      }
   }

   /**
    * Listeners which implement this method will be notified as observed entities exit view
    *
    * @param objects
    *    the list of ManagedObjectReferences which have exited the view and will remain in this
    *    state until they are visible again.
    */
   @Override
   public void onLeave(List<ManagedObjectReference> objects) {

      String hostType = VcInventoryUtil.Type.HostSystem.toString();

      List<String> validHostMoIds = objects.stream()
            .filter(mo -> mo.getType().equals(hostType))
            .map(host -> host.getValue())
            .collect(Collectors.toList());

      validHostMoIds.forEach(hostMoId -> logger.debug("Host has been removed from VC :{}", hostMoId));

      hostSyncManager.clearHostState(validHostMoIds);
   }

   /**
    * Starts the listener on host additions.
    */
   public void startListener() {
      String hostType = VcInventoryUtil.Type.HostSystem.toString();

      Map<String, List<String>> propsToListen = new HashMap<>();
      // Power state and vSAN enablement are the only watched properties, and onModify dispatches
      // on exactly these names.
      propsToListen.put(hostType,
                        Arrays.asList("summary.runtime.powerState",
                                      "config.vsanHostConfig.enabled"));

      try {
         // Wrapped unchecked so a failed start surfaces to the caller instead of leaving hosts
         // unsynced.
         vcInventory.startChangeListener(Arrays.asList(hostType), propsToListen, this);
      } catch (VcInventoryListenerException e) {
         logger.error("Not able to start the host add listener. Unable to sync hosts.", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Stops the host add listener.
    */
   public void stopListener() {
      vcInventory.stopChangeListener(this);
   }

}
