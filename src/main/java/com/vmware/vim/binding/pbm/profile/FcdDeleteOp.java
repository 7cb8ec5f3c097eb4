package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * An association change telling that a first class disk was deleted, so its profile data goes;
 * the datastore it was on is optional.
 */
public class FcdDeleteOp extends DataObject {
   private static final long serialVersionUID = 1L;

   private ServerObjectRef entity;
   /**
    * Optional per the class contract, and it has no getter; only the entity can be read back.
    */
   private ManagedObjectReference datastore;

   public FcdDeleteOp() {
   }

   public FcdDeleteOp(ServerObjectRef entity, ManagedObjectReference datastore) {
      this.entity = entity;
      this.datastore = datastore;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }
}
