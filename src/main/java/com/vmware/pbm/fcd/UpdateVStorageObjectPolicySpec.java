/*
 * Pairs one stored FCD record with the profile specs to apply to it, holding both as set by the
 * constructor and rendering them through StringHelper when logged.
 */
package com.vmware.pbm.fcd;

import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import org.apache.log4j.Level;

public class UpdateVStorageObjectPolicySpec implements Loggable {

   private FcdInfo fcdInfo;
   private ProfileSpec[] profileSpec;

   public UpdateVStorageObjectPolicySpec(FcdInfo fcdInfo, ProfileSpec[] profileSpec) {
      this.fcdInfo = fcdInfo;
      this.profileSpec = profileSpec;
   }

   public FcdInfo getFcdInfo() {
      return fcdInfo;
   }

   public ProfileSpec[] getProfileSpec() {
      return profileSpec;
   }

   /**
    * Both fields are added as they are, so the output shows the record and the spec array at the
    * requested nesting level and log level.
    */
   @Override
   public String toString(int level, Level logLevel) {
      StringHelper sb = new StringHelper(getClass(), level, logLevel);
      sb.add("fcdInfo", fcdInfo);
      sb.add("profileSpec", profileSpec);
      return sb.toString();
   }

}
