/* Stand-in for the VSLM container of the process: a singleton whose context comes from -Dvslm.config. */
package com.vmware.vslm.app;

import org.springframework.context.ApplicationContext;

import com.vmware.vim.storage.common.app.CommonLocalService;

public class VslmLocalService extends CommonLocalService {
   private static VslmLocalService _instance;

   private VslmLocalService(ApplicationContext commonContext) {
      super(commonContext, "vslm.config");
   }

   public static synchronized VslmLocalService initInstance(ApplicationContext commonContext) {
      _instance = new VslmLocalService(commonContext);
      return _instance;
   }
}
