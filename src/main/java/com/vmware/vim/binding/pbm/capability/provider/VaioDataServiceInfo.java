package com.vmware.vim.binding.pbm.capability.provider;

/**
 * A data service offered by an IO filter (VAIO): the filter's name, its version and the VIBs that
 * install it.
 */
public class VaioDataServiceInfo extends LineOfServiceInfo {
   private static final long serialVersionUID = 1L;

   private String filterName;
   private String version;
   private String[] vibIds;

   /**
    * All three fields have setters but no getters, so they cannot be read back through this class.
    */
   public VaioDataServiceInfo() {
   }

   public void setFilterName(String filterName) {
      this.filterName = filterName;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void setVibIds(String[] vibIds) {
      this.vibIds = vibIds;
   }
}
