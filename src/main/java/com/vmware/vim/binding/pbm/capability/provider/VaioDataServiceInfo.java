package com.vmware.vim.binding.pbm.capability.provider;

/**
 * A data service offered by an IO filter (VAIO).
 */
public class VaioDataServiceInfo extends LineOfServiceInfo {
   private static final long serialVersionUID = 1L;

   public VaioDataServiceInfo() {
   }
}
