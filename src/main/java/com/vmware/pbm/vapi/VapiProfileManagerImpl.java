/*
 * Puts vAPI model types in front of the profile manager binding. It maps request objects into
 * binding types with the shared Dozer mapper, issues the asynchronous call, waits on a blocking
 * future, then maps the results back. queryContentForAllRequirementProfiles chains two steps: it
 * first lists the ids of storage requirement profiles and then fetches and converts their full
 * content. Each step returns null, not an empty list, when the call fails or finds nothing, and a
 * null id list ends the chain.
 */
package com.vmware.pbm.vapi;

import com.vmware.api.pbm.profile.ResourceType;
import com.vmware.api.pbm.profile.ResourceTypeEnum;
import com.vmware.api.pbm.profile.StorageProfile;
import com.vmware.api.pbm.profile.SubProfile;
import com.vmware.pbm.vapi.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.dozer.Mapper;
import org.slf4j.Logger;

public class VapiProfileManagerImpl {

   private static final Logger log = SPSLoggerFactory.getLogger(VapiProfileManagerImpl.class);
   private final ProfileManager _profileManager;

   public VapiProfileManagerImpl(ProfileManager profileManager) {
      _profileManager = profileManager;
   }

   /**
    * A failed call is logged and treated like an empty result, so the method returns null in both
    * cases. Otherwise each binding id is mapped to the vAPI id and only its unique id string is
    * kept.
    */
   public List<String> queryProfile(ResourceType resourceType, String profileCategory) {
      List<String> resultProfileIds = null;
      Future<ProfileId[]> profileIdsFuture = new BlockingFuture<>();
      Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
      com.vmware.vim.binding.pbm.profile.ResourceType _resourceType =
         dozerMapper.map(resourceType, com.vmware.vim.binding.pbm.profile.ResourceType.class);
      _profileManager.queryProfile(_resourceType, profileCategory, profileIdsFuture);
      ProfileId[] retrievedProfileIds = null;
      try {
         retrievedProfileIds = profileIdsFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error("[queryProfile] Exception occurred while querying profile ids", e);
      }
      if (retrievedProfileIds == null || retrievedProfileIds.length == 0) {
         log.warn("[queryProfile] No valid profiles found for given resourceType: {} and profileCategory: {}",
            resourceType.getResourceType(), profileCategory);
      } else {
         resultProfileIds = new ArrayList<>();
         for (ProfileId profileId: Arrays.asList(retrievedProfileIds)) {
            com.vmware.api.pbm.profile.ProfileId _profileId =
               dozerMapper.map(profileId, com.vmware.api.pbm.profile.ProfileId.class);
            resultProfileIds.add(_profileId.getUniqueId());
         }
      }
      return resultProfileIds;
   }

   /**
    * Fixes the query to resource type STORAGE and profile category REQUIREMENT.
    */
   public List<String> queryRequirementProfiles() {
      ResourceType resType = new ResourceType();
      resType.setResourceType(ResourceTypeEnum.STORAGE.toString());
      String profileCategory = "REQUIREMENT";
      return queryProfile(resType, profileCategory);
   }

   /**
    * Wraps each id string in a binding ProfileId and fetches all profiles in one call. When that
    * call fails or returns nothing, it logs and returns null.
    */
   private List<StorageProfile> retrieveContent(List<String> profileIds) {
      List<StorageProfile> targetProfiles = null;
      Future<Profile[]> profilesFuture = new BlockingFuture<>();
      List<ProfileId> _profileIds = new ArrayList<>();
      for (String profileId: profileIds) {
         ProfileId _profileId = new ProfileId(profileId);
         _profileIds.add(_profileId);
      }
      _profileManager.retrieveContent(_profileIds.stream().toArray(ProfileId[]::new), profilesFuture);
      Profile[] retrievedProfiles = null;
      try {
         retrievedProfiles = profilesFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error("[retrieveContent] Exception occured while retrieving content for profileIds: {}", profileIds, e);
      }
      if (retrievedProfiles == null || retrievedProfiles.length == 0) {
         log.warn("[retrieveContent] Profile content not retrieved for profileIds: {}", profileIds);
      } else {
         targetProfiles = new ArrayList<>();
         Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
         for (Profile profile: Arrays.asList(retrievedProfiles)) {
            StorageProfile targetProfile = dozerMapper.map(profile, StorageProfile.class);
            // After the general mapping, sub-profiles, generation id and system-created profile
            // type are copied over explicitly, read through the capability-based profile type.
            if (profile instanceof CapabilityBasedProfile) {
               CapabilityConstraints constraints = ((CapabilityBasedProfile) profile).getConstraints();
               if (constraints instanceof SubProfileCapabilityConstraints) {
                  SubProfileCapabilityConstraints.SubProfile[] subProfiles =
                     ((SubProfileCapabilityConstraints) constraints).getSubProfiles();
                  List<SubProfile> _subProfiles = new ArrayList<>();
                  // Sub-profiles are set only when the constraints hold at least one; otherwise
                  // the mapped profile keeps whatever the general mapping gave it.
                  if (subProfiles != null && subProfiles.length != 0) {
                     for (SubProfileCapabilityConstraints.SubProfile subProfile: subProfiles) {
                        SubProfile _subProfile = dozerMapper.map(subProfile, SubProfile.class);
                        _subProfiles.add(_subProfile);
                     }
                     targetProfile.setSubProfiles(_subProfiles);
                  }
               }
               targetProfile.setGenerationId(((CapabilityBasedProfile) profile).getGenerationId());
               targetProfile.setSystemCreatedProfileType(((CapabilityBasedProfile) profile).getSystemCreatedProfileType());
            }
            targetProfiles.add(targetProfile);
         }
      }
      return targetProfiles;
   }

   public List<StorageProfile> queryContentForAllRequirementProfiles() {
      List<StorageProfile> resultProfileContents = null;
      List<String> profileIds;
      profileIds = queryRequirementProfiles();
      // A null id list skips the content call and the method returns null. A non-null list always
      // holds at least one id, since queryProfile returns null instead of an empty list.
      if (profileIds != null) {
         resultProfileContents = retrieveContent(profileIds);
      }
      return resultProfileContents;
   }
}
