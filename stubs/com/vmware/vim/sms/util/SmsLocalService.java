/* Stand-in for the SMS container of the process: a singleton whose context comes from -Dsms.config. */
package com.vmware.vim.sms.util;

import org.springframework.context.ApplicationContext;

import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.storage.common.app.CommonLocalService;

public class SmsLocalService extends CommonLocalService {
   private static SmsLocalService _instance;

   private ProfileManager _profileManager;

   private SmsLocalService(ApplicationContext commonContext) {
      super(commonContext, "sms.config");
   }

   public static synchronized SmsLocalService initInstance(ApplicationContext commonContext) {
      _instance = new SmsLocalService(commonContext);
      return _instance;
   }

   public static synchronized SmsLocalService getInstance() {
      return _instance;
   }

   public void setProfileManager(ProfileManager profileManager) {
      _profileManager = profileManager;
   }
}
