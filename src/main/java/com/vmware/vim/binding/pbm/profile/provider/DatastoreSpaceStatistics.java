package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Space usage of a datastore by profile.
 */
public class DatastoreSpaceStatistics extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Declares no fields, so the empty constructor is the only way to build one.
    */
   public DatastoreSpaceStatistics() {
   }
}
