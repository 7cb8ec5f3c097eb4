package com.vmware.pbm.event;

import com.google.common.base.Preconditions;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.impl.vim.event.EventExImpl;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vim.storage.common.util.VmomiUtil;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * Encapsulates the work needed to create a VirtualCenter event and post it to VirtualCenter.
 *
 * This class is intended to facilitate the posting of an event to VirtualCenter via the 'eventManager' property in
 * ServiceContent.
 *
 */
public class VpxdEventPosterTask implements Callable<Void> {

   ////////////////////////////////////
   // Fields that define event being posted

   private EventEx event = null;

   ////////////////////////////////////
   // Misc fields

   private final static Logger logger = SPSLoggerFactory.getLogger(VpxdEventPosterTask.class);

   private static final String INFO_SEVERITY = "info";
   private static final String PBM_USER = "VMware vSphere Storage Policy-based Management Service";
   private final VpxdClientManager vpxdClientManager;

   //////////////////////////////////////////////////////////////////////////////
   // Private methods

   /**
    * Private constructor; objects of this class should be constructed via one of several static factory methods.
    */
   private VpxdEventPosterTask(VpxdClientManager vpxdClientManager) {
      // Rejects a null client manager at construction so the failure surfaces here rather than
      // later inside call().
      this.vpxdClientManager =
            Preconditions.checkNotNull(vpxdClientManager, "vpxdClientManager");
   }

   /**
    * Private constructor; objects of this class should be constructed via one of several static factory methods.
    */
   private VpxdEventPosterTask(EventEx event, VpxdClientManager vpxdClientManager) {
      // The event is kept as built by the factory; call() posts whatever is stored here without
      // further checks.
      this.event = event;
      this.vpxdClientManager =
            Preconditions.checkNotNull(vpxdClientManager, "vpxdClientManager");
   }

   /**
    * Utility method to create and populate KeyAnyValue objects.
    *
    * @param key
    *           The key to associate with the item being created
    *
    * @param value
    *           The value to associate with the item being created
    *
    * @return The created KeyAnyValue object.
    */
   private static KeyAnyValue createKeyAnyValue(String key, Object value) {
      KeyAnyValue keyValue = new KeyAnyValueImpl();
      keyValue.setKey(key);
      keyValue.setValue(value);
      return keyValue;
   }

   //////////////////////////////////////////////////////////////////////////////
   // Public methods


   /**
    * This is a static factory method that creates and initializes a VpxdEventPosterTask instance to represent the
    * posting of an 'update' event.
    *
    * @param id
    *           Object ID for the profile that has been updated
    *
    * @param newProfileName
    *           The new name of the profile that has been updated
    *
    * @param vpxdClientManager
    *           The vpxd client used to post the event
    *
    * @return An initialized VpxdEventPosterTask instance that represents the posting of an 'update' event.
    */
   public static VpxdEventPosterTask createUpdateEventTask(ProfileId id, String newProfileName,
         VpxdClientManager vpxdClientManager) {
      EventEx event = new EventExImpl();

      // Deliberate invariant event properties
      event.setUserName(PBM_USER);
      // The creation time is taken when the task is built, not when it is posted, so a queued task
      // reports the earlier time.
      event.setCreatedTime(Calendar.getInstance());
      event.setEventTypeId("com.vmware.pbm.profile.updateName");
      event.setSeverity(INFO_SEVERITY);

      // Variant event properties
      event.setObjectId(id.getUniqueId());
      event.setObjectName(newProfileName);
      event.setArguments(new KeyAnyValue[] { createKeyAnyValue("ProfileId", id.getUniqueId()),
            createKeyAnyValue("NewProfileName", newProfileName) });

      return new VpxdEventPosterTask(event, vpxdClientManager);
   }


   /**
    * This is a static factory method that creates and initializes a VpxdEventPosterTask instance to represent the
    * posting of a 'delete' event.
    *
    * @param id
    *           Object ID for the profile that has been deleted
    *
    * @param vpxdClientManager
    *           The vpxd client used to post the event
    *
    * @return An initialized VpxdEventPosterTask instance that represents the posting of a 'delete' event.
    */
   public static VpxdEventPosterTask createDeleteEventTask(ProfileId id, VpxdClientManager vpxdClientManager) {
      EventEx event = new EventExImpl();

      // Deliberate invariant event properties
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setEventTypeId("com.vmware.pbm.profile.delete");
      event.setSeverity(INFO_SEVERITY);

      // Variant event properties
      event.setObjectId(id.getUniqueId());
      // Delete events set no object name, only the object id and the ProfileId argument.
      event.setArguments(new KeyAnyValue[] { createKeyAnyValue("ProfileId", id.getUniqueId()) });

      return new VpxdEventPosterTask(event, vpxdClientManager);
   }

   /**
    * This is a static factory method that creates and initializes a VpxdEventPosterTask instance to represent the
    * creation and posting of an 'associate' event.
    *
    * @param entity
    *           (Virtual Machine / VirtualDisk) that was modified.
    *
    * @param id
    *           The profile associated
    *
    * @param vpxdClientManager
    *           The vpxd client used to post the event
    *
    * @return An initialized VpxdEventPosterTask instance that represents the posting of an 'associate' event.
    */
   public static VpxdEventPosterTask createAssociateEventTask(ServerObjectRef entity, ProfileId id,
         VpxdClientManager vpxdClientManager) {
      EventEx event = new EventExImpl();

      // Deliberate invariant event properties
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setSeverity(INFO_SEVERITY);

      // Variant event properties
      event.setArguments(new KeyAnyValue[] {
            createKeyAnyValue(
                  "EntityId",
                  entity.getObjectType() + ":" + entity.getKey() + ":" + entity.getServerUuid()),
            createKeyAnyValue("ProfileId", id.getUniqueId()) });
      String eventTypeId = "com.vmware.pbm.profile.associate";

      event.setEventTypeId(eventTypeId);
      // For a virtual disk the object id is the owning VM id, so the event is attached to the VM
      // in VirtualCenter.
      event.setObjectId(getObjectId(entity));
      event.setObjectType(getEventObjectType(entity));

      return new VpxdEventPosterTask(event, vpxdClientManager);
   }

   /**
    * This is a static factory method that creates and initializes a VpxdEventPosterTask instance to represent the
    * creation and posting of a 'dissociate' event.
    *
    * @param entity
    *           (Virtual Machine / VirtualDiskId) that was modified.
    *
    * @param id
    *           The profile associated
    *
    * @param vpxdClientManager
    *           The vpxd client used to post the event
    *
    * @return An initialized VpxdEventPosterTask instance that represents the posting of a 'dissociate' event.
    */
   public static VpxdEventPosterTask createDissociateEventTask(ServerObjectRef entity, ProfileId id,
         VpxdClientManager vpxdClientManager) {
      EventEx event = new EventExImpl();

      // Deliberate invariant event properties
      event.setUserName(PBM_USER);
      event.setCreatedTime(Calendar.getInstance());
      event.setSeverity(INFO_SEVERITY);

      // Variant event properties
      event.setArguments(new KeyAnyValue[] {
            createKeyAnyValue(
                  "EntityId",
                  entity.getObjectType() + ":" + entity.getKey() + ":" + entity.getServerUuid()),
            createKeyAnyValue("ProfileId", id.getUniqueId()) });
      String eventTypeId = "com.vmware.pbm.profile.dissociate";

      event.setEventTypeId(eventTypeId);
      event.setObjectId(getObjectId(entity));
      event.setObjectType(getEventObjectType(entity));
      return new VpxdEventPosterTask(event, vpxdClientManager);
   }

   /**
    * Function to get VirtualMachine Id as VC understands if VMDK Id is passed.
    */
   private static String getObjectId(ServerObjectRef entity) {
      // Object types are compared by their string form, so any type other than virtualDiskId falls
      // through and uses the key unchanged.
      if (entity.objectType.toString().equals(ObjectType.virtualDiskId.toString())) {
         return PBMUtils.parseVirtualDiskKey(entity.getKey()).getVmId();
      }
      return entity.getKey();
   }

   /**
    * Function to return the VirtualMachine Wsdl type name as the event object type when a
    * virtualMachine or virtualDiskId is passed; null otherwise.
    */
   private static TypeNameImpl getEventObjectType(ServerObjectRef entity) {
      // Only virtual machines and virtual disks get an object type; both are reported as the
      // VirtualMachine WSDL type, matching the VM id used as object id.
      if (!entity.getObjectType().toString().equals(ObjectType.virtualDiskId.toString()) &&
            !entity.getObjectType().toString().equals(ObjectType.virtualMachine.toString())) {
         return null;
      }
      return new TypeNameImpl(VmomiUtil.getWsdlName(VirtualMachine.class));
   }
   /**
    * Posts the specified event to VC (via the vpxd event manager.)
    *
    * @param event
    *           The event to post
    * @return True if the event was posted successfully; false otherwise
    */
   private boolean postEvent(EventEx event) throws InvalidEvent {

      // Exceptions from lookup or posting are caught here, so a failed post is only logged and
      // never reaches the caller.
      logger.debug("[postEvent] Posting event to VC: {}", event);

      try {
         VpxdServiceContentHelper vpxdServiceContentHelper =
               vpxdClientManager.getServiceContentHelper();

         /*
          * Post the event without a datacenter
          */
         vpxdServiceContentHelper.getEventManager().postEvent(event, null);

      } catch (Exception e) {
         // Can't do much here but log an error message
         logger.error("Could not post event: {} : {}", event, e);
         // The returned flag is the only signal of failure.
         return false;
      }

      return true;
   }

   //////////////////////////////////////////////////////////////////////////////
   // Callable overrides

   @Override
   public Void call() throws Exception {
      // The success flag from postEvent is discarded, so a Future for this task completes normally
      // even when posting failed.
      postEvent(this.event);
      return null;
   }

}
