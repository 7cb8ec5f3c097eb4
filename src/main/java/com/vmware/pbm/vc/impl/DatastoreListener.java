package com.vmware.pbm.vc.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.drp.StaleDefaultProfileForHubCleaner;
import com.vmware.pbm.hostsync.DatastoreOp;
import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcInventory;
import com.vmware.vim.storage.common.vc.VcInventoryListener;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The DatastoreListener observes datastore add and removal events. The hosts and datastore state
 * tables will be updated based on this events and also these objects will be synced.
 */
public class DatastoreListener implements VcInventoryListener {

   private static final Logger logger = SPSLoggerFactory.getLogger(DatastoreListener.class);

   private final VcInventory vcInventory;
   private final HostSyncManager hostSyncManager;
   private final String datastoreType;
   private final StaleDefaultProfileForHubCleaner staleDefaultProfileForHubCleaner;

   /**
    * Constructor
    *
    * @param vcInventory                          {@link VcInventory}
    * @param hostSyncManager                      {@link HostSyncManager}
    * @param staleDefaultProfileForHubCleaner     {@link StaleDefaultProfileForHubCleaner}
    */
   public DatastoreListener(
         VcInventory vcInventory,
         HostSyncManager hostSyncManager,
         StaleDefaultProfileForHubCleaner staleDefaultProfileForHubCleaner) {
      // Only vcInventory is null-checked here; the other collaborators are used later without a
      // check.
      this.vcInventory = Preconditions.checkNotNull(vcInventory, "vcInventory");
      this.hostSyncManager = hostSyncManager;
      // Stored once so every callback compares object types against the same Datastore type name.
      this.datastoreType = VcInventoryUtil.Type.Datastore.toString();
      this.staleDefaultProfileForHubCleaner = staleDefaultProfileForHubCleaner;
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

      // Applying filters to get the datastores
      List<String> validDatastoreMoIds = objects.stream()
            .filter(mo -> mo.getType().equals(datastoreType))
            .map(datastore -> datastore.getValue())
            .collect(Collectors.toList());

      logger.debug("Following datastores have been added to VC inventory:{}",
                   validDatastoreMoIds.toString());

      // The false flag marks these operations as additions, as opposed to the removals sent from
      // onLeave.
      hostSyncManager.cacheDatastoresAndSync(
            validDatastoreMoIds.stream().
            map(datastoreMoId -> new DatastoreOp(datastoreMoId, false)).
            collect(Collectors.toList()));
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

      // Applying filters to get the datastores
      List<String> validDatastoreMoIds = objects.stream()
            .filter(mo -> mo.getType().equals(datastoreType))
            .map(datastore -> datastore.getValue())
            .collect(Collectors.toList());

      logger.debug("Following datastores have been removed from VC inventory:{}",
                   validDatastoreMoIds.toString());

      // The true flag marks these operations as removals.
      hostSyncManager.invalidateDatastoresAndSync(
            validDatastoreMoIds.stream().
            map(datastoreMoId -> new DatastoreOp(datastoreMoId, true)).
            collect(Collectors.toList()));

      // Runs after the datastore invalidation and on every leave event, even when no datastore was
      // in the list.
      staleDefaultProfileForHubCleaner.execute();
   }

   /**
    * Starts the datastore listener
    */
   public void startListener() {
      try {
         // A null property map means only datastore add and remove events are watched, not
         // property changes.
         vcInventory.startChangeListener(Arrays.asList(datastoreType), null, this);
      } catch (VcInventoryListenerException e) {
         logger.error("Not able to start the datastore listener. Unable to sync hosts.", e);
         // Wrapped unchecked so the caller sees a failed start instead of a listener that silently
         // never fires.
         throw new RuntimeException(e);
      }
   }
}
