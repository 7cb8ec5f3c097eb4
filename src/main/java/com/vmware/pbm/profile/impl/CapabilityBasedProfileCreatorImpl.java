package com.vmware.pbm.profile.impl;

import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.pbm.hostsync.ProfileOp;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.sps.pbm.impl.ProfileProviderImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Creates the capability based profiles the system owns (the system default profiles and the
 * sample policy components) in the PBM store, from their specs.
 */
public class CapabilityBasedProfileCreatorImpl {
   private static final Logger _logger =
      SPSLoggerFactory.getLogger(CapabilityBasedProfileCreatorImpl.class);

   private final PersistenceManager _persistenceManager;
   /**
    * Not final: it is set after construction, and while it is null nobody is told.
    */
   private HostSyncManager _hostSyncManager;

   public CapabilityBasedProfileCreatorImpl(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   /**
    * The host sync manager told of the system profiles created; none, nobody is told.
    */
   public void setHostSyncManager(HostSyncManager hostSyncManager) {
      _hostSyncManager = hostSyncManager;
   }

   /**
    * The unique id of the profile provider that serves the capability based requirement
    * profiles.
    */
   public static String getProfileProviderUid() {
      // The provider's class name serves as its uid, so renaming that class changes the id.
      return ProfileProviderImpl.class.getName();
   }

   /**
    * Creates, as requirement profiles, those of the specs whose id is not stored yet, and hands
    * them on to host sync; a spec that fails is logged and left for the next start.
    *
    * @return the ids of the profiles created
    */
   public List<ProfileId> createSystemProfiles(Collection<? extends DefaultProfileSpecProvider> specs) {
      List<ProfileId> created = new ArrayList<>();
      for (DefaultProfileSpecProvider spec : specs) {
         try {
            // Skipping stored ids makes this repeatable on every start. A profile already stored
            // is left as it is, even when its spec has changed since.
            if (_persistenceManager.getCapabilityBasedProfile(spec.profileId()) == null) {
               _persistenceManager.insert(newProfile(spec,
                     CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name()));
               created.add(spec.profileId());
            }
         } catch (Exception e) {
            _logger.error("Failed to create the system profile {}", spec.profileName(), e);
         }
      }
      _logger.info("Created system profiles {}", created);
      // Each created id goes to host sync as one ProfileOp, in one call. Nothing is sent when
      // nothing was created.
      if (_hostSyncManager != null && !created.isEmpty()) {
         _hostSyncManager.cacheProfilesAndSync(created.stream()
               .map(id -> new ProfileOp(id.getUniqueId(), false)).collect(Collectors.toList()));
      }
      return created;
   }

   /**
    * Creates all the specs as data service policy components, together with the record that
    * marks them created, unless that record is stored already; on a failure nothing is written.
    *
    * @return the ids of the components created
    */
   public List<ProfileId> createPolicyComponents(
         Collection<? extends DefaultProfileSpecProvider> specs) {
      List<ProfileId> created = new ArrayList<>();
      // Only the marker is checked, not the components. Once it is stored nothing is created
      // again, even if a component was deleted later.
      if (_persistenceManager.getPolicyComponentsCreationData() != null) {
         _logger.debug("Sample policy components are created already");
         return created;
      }
      try {
         List<CapabilityBasedProfile> components = new ArrayList<>();
         for (DefaultProfileSpecProvider spec : specs) {
            components.add(newProfile(spec,
                  CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.name()));
            created.add(spec.profileId());
         }
         // The marker goes in the same batch as the components, so it is stored only with them.
         _persistenceManager.batchInsert(components, new PolicyComponentsCreationData());
      } catch (Exception e) {
         _logger.error("Failed to create the sample policy components", e);
         // Cleared so the caller is never given ids from a batch that failed. An empty result
         // means nothing was created by this call.
         created.clear();
      }
      _logger.info("Created sample policy components {}", created);
      return created;
   }

   /**
    * The profile of the spec, in the spec's category or else the given one.
    */
   private static CapabilityBasedProfile newProfile(DefaultProfileSpecProvider spec,
         String defaultCategory) throws Exception {
      CapabilityBasedProfileCreateSpec createSpec = spec.newCapabilityBasedProfileCreateSpec();
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      // The id comes from the provider, not the create spec, so it is the fixed id checked on the
      // next start.
      profile.setProfileId(spec.profileId());
      profile.setName(createSpec.getName());
      profile.setDescription(createSpec.getDescription());
      // The spec's own category wins; the given one applies only when the spec sets none.
      profile.setProfileCategory(createSpec.getCategory() != null ? createSpec.getCategory()
            : defaultCategory);
      profile.setResourceType(createSpec.getResourceType());
      profile.setConstraints(createSpec.getConstraints());
      profile.setGenerationId(spec.generationId());
      profile.setSystemCreatedProfileType(spec.systemCreatedProfileTypeName());
      profile.setLastUpdatedTime(Calendar.getInstance());
      return profile;
   }
}
