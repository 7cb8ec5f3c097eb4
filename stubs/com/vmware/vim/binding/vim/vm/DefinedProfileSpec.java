/*
 * Stand-in for the vim DefinedProfileSpec data object: a named storage profile for a VM or disk,
 * with its policy blob, replication group and profile parameters.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class DefinedProfileSpec extends ProfileSpec {
   private static final long serialVersionUID = 1L;

   private String profileId;
   private ReplicationSpec replicationSpec;
   private ProfileRawData profileData;
   private KeyValue[] profileParams;

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public ReplicationSpec getReplicationSpec() {
      return replicationSpec;
   }

   public void setReplicationSpec(ReplicationSpec replicationSpec) {
      this.replicationSpec = replicationSpec;
   }

   public ProfileRawData getProfileData() {
      return profileData;
   }

   public void setProfileData(ProfileRawData profileData) {
      this.profileData = profileData;
   }

   public KeyValue[] getProfileParams() {
      return profileParams;
   }

   public void setProfileParams(KeyValue[] profileParams) {
      this.profileParams = profileParams;
   }
}
