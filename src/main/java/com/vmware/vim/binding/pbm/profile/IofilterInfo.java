package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * An IO filter a profile asks for.
 */
public class IofilterInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Kinds of IO filters.
    */
   public enum FilterType {
      INSPECTION,
      COMPRESSION,
      ENCRYPTION,
      REPLICATION,
      CACHE,
      DATAPROVIDER,
      DATASTOREIOCONTROL
   }

   /** The VIB of the IO filter. */
   public String vibId;
   /** The kind of the IO filter, a FilterType name. */
   public String filterType;

   /**
    * Both fields are public and start null; nothing checks filterType against FilterType.
    */
   public IofilterInfo() {
   }
}
