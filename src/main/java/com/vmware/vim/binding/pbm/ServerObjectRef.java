package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Reference to a server object (a VM, a disk, a datastore, ...) by its type, key and the UUID of
 * the server it lives on.
 */
public class ServerObjectRef extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Kinds of server objects; the reference carries the name of one of them as its objectType.
    */
   public enum ObjectType {
      /**
       * Constant names are written as-is into objectType, so renaming one changes the value sent.
       */
      virtualMachine,
      virtualMachineAndDisks,
      virtualDiskId,
      virtualDiskUUID,
      datastore,
      vsanObjectId,
      fileShareId
   }

   /**
    * A plain String, not the enum: it is meant to hold an ObjectType name such as "datastore", but
    * any string can be set. The fields are public as well as reachable through setters.
    */
   public String objectType;
   public String key;
   public String serverUuid;

   public ServerObjectRef() {
   }

   public ServerObjectRef(String objectType, String key, String serverUuid) {
      this.objectType = objectType;
      this.key = key;
      this.serverUuid = serverUuid;
   }

   public String getObjectType() {
      return objectType;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getServerUuid() {
      return serverUuid;
   }

   public void setServerUuid(String serverUuid) {
      this.serverUuid = serverUuid;
   }
}
