/*
 * Reads stored capability profiles through a PersistenceManager and returns them as PBM profile
 * objects. Each lookup asks the manager for the versioned records under one id, or for all
 * records, and unwraps each VersionedObject. It then filters on the record's default flag or on
 * the profile's category and constraints. The only state is the manager set by the constructor,
 * which every method shares, so no call order is needed.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.pbm.ProfileStore;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * KvProfileStore implements ProfileStore.
 *
 */
public class KvProfileStore implements ProfileStore {
   private static final Logger logger = SPSLoggerFactory.getLogger(KvProfileStore.class);
   /**
    * Set once in the constructor; every lookup reads through it and nothing reassigns it.
    */
   private PersistenceManager persistenceManager;

   /**
    * Constructs KvProfileStore.
    * @param persistenceManager
    */
   public KvProfileStore(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   // {@inheritDoc}
   @Override
   public CapabilityBasedProfile getCapabilityProfile(final String profileId) {
      // One id can map to several versioned records; a null or empty list is treated as "no such
      // profile" and yields null rather than an exception.
      List<VersionedObject<CapabilityProfile>> capProfileVoList = this.persistenceManager.getCapabilityProfiles(profileId);
      if (capProfileVoList == null || capProfileVoList.size() == 0) {
         return null;
      }
      // Returns the first non-default record in list order. If every record under the id is a
      // default profile, the loop finds nothing and the method returns null.
      for (VersionedObject<CapabilityProfile> capProfile : capProfileVoList) {
         if (!capProfile.getValue().getCapabilityProfileInfo().isDefaultCapabilityProfile()) {
            return capProfile.getValue().getCapabilityBasedProfile();
         }
      }

      return null;
   }

   // {@inheritDoc}
   @Override
   public List<Profile> getProfilesByIds(final ProfileId[] profileIds) {
      List<Profile> profiles = new ArrayList<>();
      // The array must not be null, because the for-each dereferences it; an empty array returns
      // an empty list.
      for (ProfileId profileId : profileIds) {
         List<VersionedObject<CapabilityProfile>> capProfileVoList =
                                              this.persistenceManager.getCapabilityProfiles(profileId.getUniqueId());
         if (capProfileVoList == null || capProfileVoList.size() == 0) {
            logger.debug("Profile {} does not exist!!!", profileId.getUniqueId());
            // The first missing id aborts the whole call, so profiles already collected for
            // earlier ids are discarded and the caller gets all or none.
            throw new InvalidArgument(profileId.getUniqueId());
         }

         // Unlike getCapabilityProfile, this takes the first record as stored, without checking
         // its default flag.
         Profile profile = capProfileVoList.get(0).getValue().getCapabilityBasedProfile();
         if (profile == null) {
            logger.debug("Profile {} does not exist!!!", profileId.getUniqueId());
            throw new InvalidArgument(profileId.getUniqueId());
         }
         profiles.add(profile);
         // The guard skips serialization entirely when debug logging is off, since the argument
         // would otherwise be built even if never logged.
         if (logger.isDebugEnabled()) {
            logger.debug(PBMUtil.serializeObject(profile));
         }
      }
      return profiles;
   }

   /**
    * True only for RESOURCE-category profiles whose sub-profile constraints place the first
    * capability of the first sub-profile in an IO filter namespace; later sub-profiles and
    * capabilities are not inspected.
    */
   private boolean isIoFilterResourceProfile(CapabilityBasedProfile cbp) {
      // Compares the enum's string form with the category string, so a null category fails the
      // test and returns false.
      if (!CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.toString().equals(cbp.getProfileCategory())) {
         return false;
      }
      CapabilityConstraints constraints = cbp.getConstraints();
      // Any other constraint type, or null constraints, falls through to false.
      if (constraints instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints spCapConstraints = (SubProfileCapabilityConstraints) constraints;
         SubProfileCapabilityConstraints.SubProfile sp = spCapConstraints.getSubProfiles()[0];
         CapabilityInstance ci = sp.getCapability()[0];
         String namespace = ci.getId().getNamespace();
         if (Namespace.isIOFilterNamespace(namespace)) {
            return true;
         }
      }
      return false;
   }

   // {@inheritDoc}
   @Override
   public Set<String> getAllProfileIds() {
      // A HashSet collapses the same id coming from several versioned records into one entry.
      Set<String> profileIds = new HashSet<>();
      List<VersionedObject<CapabilityProfile>> capProfileVoList = this.persistenceManager.getAllCapabilityProfiles();
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         // skip IO filter resource profiles
         CapabilityBasedProfile cbp = capProfileVo.getValue().getCapabilityBasedProfile();
         if (isIoFilterResourceProfile(cbp)) {
            continue;
         }

         // The id is read from the record's info, not from the profile object itself.
         profileIds.add(capProfileVo.getValue().getCapabilityProfileInfo().getCapabilityProfileId());
      }

      return profileIds;
   }

   // {@inheritDoc}
   @Override
   public Set<DefaultCapabilityBasedProfile> getDefaultProfiles() {
      // The cast assumes any record flagged as default holds a DefaultCapabilityBasedProfile; a
      // record flagged default with another profile type would throw ClassCastException.
      Set<DefaultCapabilityBasedProfile> defaultCapProfileSet = new HashSet<>();
      List<VersionedObject<CapabilityProfile>> capProfileVoList = this.persistenceManager.getAllCapabilityProfiles();
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         CapabilityProfile capabilityProfile = capProfileVo.getValue();
         if (capabilityProfile.getCapabilityProfileInfo().isDefaultCapabilityProfile()) {
            DefaultCapabilityBasedProfile defaultCapabilityBasedProfile =
                  (DefaultCapabilityBasedProfile) capabilityProfile.getCapabilityBasedProfile();
            defaultCapProfileSet.add(defaultCapabilityBasedProfile);
         }
      }

      return defaultCapProfileSet;
   }

   // {@inheritDoc}
   @Override
   public boolean isLegacy(final ProfileId profileId) {
      List<VersionedObject<CapabilityProfile>> capProfileVoList =
                                 this.persistenceManager.getCapabilityProfiles(profileId.getUniqueId());
      CapabilityBasedProfile profile = null;
      // Uses the same choice as getCapabilityProfile: the first record whose default flag is
      // false.
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         CapabilityProfile capProfile = capProfileVo.getValue();
         if (!capProfile.getCapabilityProfileInfo().isDefaultCapabilityProfile()) {
            profile = capProfile.getCapabilityBasedProfile();
            break;
         }
      }
      // An id with only default records counts as not legacy.
      if (profile == null) {
         return false;
      }
      // Assumes the chosen profile uses sub-profile constraints; any other constraint type fails
      // the cast.
      SubProfileCapabilityConstraints constraints = (SubProfileCapabilityConstraints) profile.getConstraints();
      for (SubProfileCapabilityConstraints.SubProfile subProfile : constraints.getSubProfiles()) {
         for (CapabilityInstance capInstance : subProfile.getCapability()) {
            // Matches on the capability id alone, whatever its namespace, and returns on the first
            // hit in any sub-profile.
            if ("SystemLabel".equals(capInstance.getId().getId())) {
               return true;
            }
         }
      }
      return false;
   }
}
