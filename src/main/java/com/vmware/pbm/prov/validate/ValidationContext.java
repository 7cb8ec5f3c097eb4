/*
 * Holds the state that the pre-provision validation rules share: the entity associations being
 * checked, a map from profile id to domain profile, and a map of applicable replication
 * sub-profiles keyed by profile id and hub id. The constructor creates the replication map empty,
 * so lookups and additions work before any setter call. The other two fields stay null until they
 * are set. Code that adds entries and code that looks them up must both build keys with
 * getProfileIdHubIdKey, or the entries will not match.
 */
package com.vmware.pbm.prov.validate;

import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.EntityAssociations;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Context for validation
 *
 */
public class ValidationContext {

   public EntityAssociations getEntityAssociations() {
      return entityAssociations;
   }

   public void setEntityAssociations(EntityAssociations entityAssociations) {
      this.entityAssociations = entityAssociations;
   }

   public Map<String, Profile> getProfileIdToDomainProfile() {
      return profileIdToDomainProfile;
   }

   public void setProfileIdToDomainProfile(
         Map<String, Profile> profileIdToDomainProfile) {
      this.profileIdToDomainProfile = profileIdToDomainProfile;
   }

   public Map<String, SubProfile> getApplicableReplicationSubProfileMap() {
      return applicableReplicationSubProfileMap;
   }

   public void setApplicableReplicationSubProfileMap(
         Map<String, SubProfile> applicableReplicationSubProfileMap) {
      this.applicableReplicationSubProfileMap = applicableReplicationSubProfileMap;
   }

   /**
    * Returns null when nothing was added under the key; the replication rules read null as "this
    * association has no replication rules".
    */
   public SubProfile getApplicableReplicationSubProfile(String profileIdHubIdKey) {
      return applicableReplicationSubProfileMap.get(profileIdHubIdKey);
   }

   /**
    * Replaces any sub-profile already stored under the same key.
    */
   public void addApplicableReplicationSubProfile(
         String policyHubIdKey, SubProfile replSubProfile) {
      applicableReplicationSubProfileMap.put(policyHubIdKey,
            replSubProfile);
   }

   /**
    * Joins the profile id and hub id with '#'. For example, profile "p1" on hub "h1" gives
    * "p1#h1". For a spec that is not a DefinedProfileSpec, profileId stays null and string
    * concatenation yields "null#h1".
    */
   public static String getProfileIdHubIdKey(PolicyAssociation policyAssoc) {
      String profileId = null;
      ProfileSpec profileSpec = policyAssoc.getPolicySpec();
      if (profileSpec instanceof DefinedProfileSpec) {
         profileId = ((DefinedProfileSpec) profileSpec).getProfileId();
      }
      String hubId = policyAssoc.getHub().getHubId();

      return profileId + HASH + hubId;
   }

   private EntityAssociations entityAssociations;
   private Map<String, Profile> profileIdToDomainProfile;
   private Map<String, SubProfile> applicableReplicationSubProfileMap;

   public ValidationContext() {
      applicableReplicationSubProfileMap = new HashMap<String, SubProfile>();
   }

   private static final String HASH = "#";
}
