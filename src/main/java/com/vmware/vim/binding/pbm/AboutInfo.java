package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * What the service says about itself: its name, its API version and the id of this instance.
 */
public class AboutInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * The fields are public and also readable through getters; both reach the same values.
    */
   public String name;
   public String version;
   public String instanceUuid;

   public String getName() {
      return name;
   }

   public String getVersion() {
      return version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }
}
