package com.vmware.pbm.vc.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.qs.notify.VcObjectChangeListener;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.SingleResultSummary;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcInventory;
import com.vmware.vim.storage.common.vc.VcInventoryListener;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * VM deletion listener class, so you can clean up associations and compliance data whenever VMs
 * are deleted from VC inventory
 */
public class VmDeleteListener implements VcInventoryListener {

   private static final Logger logger = SPSLoggerFactory.getLogger(VmDeleteListener.class);

   /**
    * Copied on construction so later changes to the caller's list do not affect notification; the
    * constructor throws if the list passed is null.
    */
   private List<VcObjectChangeListener> listeners;
   /**
    * Shared across calls; each onLeave overwrites its value with the number of entities received,
    * including non-VM ones.
    */
   private final SingleResultSummary<Integer> resultSummary =
         SingleResultSummary.createProcessedResultSummary("VM");

   private final VcInventory vcInventory;

   /**
    * Constructor
    * @param listeners  VC object listeners
    * @param vcInventory  VC inventory.
    */
   public VmDeleteListener(List<VcObjectChangeListener> listeners, VcInventory vcInventory) {
      this.listeners = new ArrayList<>(listeners);
      this.vcInventory = Preconditions.checkNotNull(vcInventory, "vcInventory");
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
    * @param entities
    *    the list of ManagedObjectReferences which have exited the view and will remain in this
    *    state until they are visible again.
    */
   @Override
   public void onLeave(List<ManagedObjectReference> entities) {
      if (listeners != null) {
         // Null or empty input is logged and skipped, so downstream listeners are never called
         // with nothing.
         if (entities == null || entities.size() == 0) {
            logger.info("VmDeleteListener was called with no entities to process");
            return;
         }

         String vmType = VcInventoryUtil.Type.VirtualMachine.toString();
         List<ManagedObjectReference> validVms = new ArrayList<>(entities.size());
         // The counter times the filtering step and reports resultSummary when the try block
         // closes.
         try (SimpleTimeCounter counter =
               new SimpleTimeCounter("VMDeleteListener", logger, Level.INFO, resultSummary, null)) {
            for (ManagedObjectReference mo : entities) {
               // Null entries and non-VM types are excluded with a warning and are never passed to
               // downstream listeners.
               if (mo != null && vmType.equals(mo.getType())) {
                  validVms.add(mo);
               } else {
                  logger.warn("VmDeleteListener was called for delete of a non-VM entity: {}", mo);
               }
            }
            resultSummary.setResultValue(entities.size());
         }
         // Guarded so the ID string is built only when debug logging is on.
         if (logger.isDebugEnabled()) {
            StringBuilder sb =
                  new StringBuilder("Cleaning up associations and compliance data for deleted VMs: ");
            for (ManagedObjectReference vm : validVms) {
               sb.append(vm.getValue()).append(" ");
            }
            logger.debug(sb.toString());
         }
         for (VcObjectChangeListener listener : listeners) {
            // Every listener receives the same list; an exception from one stops delivery to those
            // after it.
            listener.onVmDelete(validVms);
         }
      }
   }

   /**
    * Start properties listener on VM deletion.
    */
   public void startListener() {
      String vmType = VcInventoryUtil.Type.VirtualMachine.toString();

      try {
         // A null property map means only VM enter and leave events are watched.
         vcInventory.startChangeListener(Arrays.asList(vmType), null, this);
      } catch (VcInventoryListenerException e) {
         // The exception is not passed to the logger here, but it is kept as the cause of the
         // thrown RuntimeException.
         logger.error("Not able to start the VmDeleteListener. Will not be able to remove profile " +
                     "associations from deleted entities anymore.");
         throw new RuntimeException(e);
      }
   }

   /**
    * Stops Vm Delete Listener
    */
   public void stopListener() {
      vcInventory.stopChangeListener(this);
   }
}
