/*
 * Checks ProfileStore against the key-value persistence. start boots one container on a new
 * temporary KV directory. It inserts the three profiles of capabilityProfiles.xml as
 * CapabilityProfile records of provider vp-1, with only the third flagged as default, and the
 * tests read them back through the store. The expected results show that getCapabilityProfile
 * hides the default entry and getAllProfileIds leaves out iofilter-1. Unknown ids give null or
 * false, except in getProfilesByIds, which fails.
 */
package com.vmware.sps.pbm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.sps.pbm.ProfileStore;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.app.CommonSpringService;

class KvProfileStoreTest {
   private static PbmLocalService pbm;
   private static ProfileStore store;
   /**
    * The first profile of the resource file, which the store must return equal for id legacy-1.
    */
   private static CapabilityBasedProfile legacy;

   @BeforeAll
   static void start() throws Exception {
      // A fresh directory, so records from other runs or classes cannot show up in the store.
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      store = pbm.getSpringService().getBean(ProfileStore.class);
      PersistenceManager sps = pbm.getSpringService().getBean(PersistenceManager.class);
      try (InputStream in = KvProfileStoreTest.class.getResourceAsStream("capabilityProfiles.xml")) {
         List<CapabilityBasedProfile> profiles = QsUtils.getPropertiesFromStream(in,
               QsUtils.getVmodlField(CapabilityBasedProfile.class));
         legacy = profiles.get(0);
         sps.insert(capabilityProfile(legacy, false));
         sps.insert(capabilityProfile(profiles.get(1), false));
         sps.insert(capabilityProfile(profiles.get(2), true));
      }
   }

   private static CapabilityProfile capabilityProfile(CapabilityBasedProfile profile,
         boolean isDefault) {
      CapabilityProfileInfo info = new CapabilityProfileInfo();
      // The record's id is the profile's unique id, which is the key the store looks profiles up
      // by.
      info.setCapabilityProfileId(profile.getProfileId().getUniqueId());
      info.setDefaultCapabilityProfile(isDefault);
      CapabilityProfile capabilityProfile = new CapabilityProfile();
      capabilityProfile.setCapabilityProfileInfo(info);
      capabilityProfile.setVpId("vp-1");
      capabilityProfile.setCapabilityBasedProfile(profile);
      return capabilityProfile;
   }

   @AfterAll
   static void stop() {
      pbm.stop();
   }

   @Test
   void storeSkipsDefaultEntriesAndIoFilterResourceProfiles() {
      assertEquals(legacy, store.getCapabilityProfile("legacy-1"));
      assertNull(store.getCapabilityProfile("missing"));
      // default-1 exists, yet the single-profile lookup returns null for it.
      assertNull(store.getCapabilityProfile("default-1"));
      // The id list includes default-1 but not iofilter-1.
      assertEquals(Set.of("legacy-1", "default-1"), store.getAllProfileIds());
      assertEquals(1, store.getDefaultProfiles().size());
   }

   @Test
   void legacyProfilesAreThoseWithSystemLabelCapability() {
      assertTrue(store.isLegacy(new ProfileId("legacy-1")));
      assertFalse(store.isLegacy(new ProfileId("iofilter-1")));
      // An unknown id gives false rather than an exception.
      assertFalse(store.isLegacy(new ProfileId("missing")));
   }

   @Test
   void profilesByIdsFailOnAnyUnknownId() {
      // assertSame passes because boxing 1 yields the cached Integer, which is also what the size
      // boxes to.
      assertSame(1, store.getProfilesByIds(new ProfileId[] { new ProfileId("legacy-1") }).size());
      // One unknown id fails the whole call, even though the other id resolves.
      assertThrows(InvalidArgument.class, () -> store.getProfilesByIds(
            new ProfileId[] { new ProfileId("legacy-1"), new ProfileId("missing") }));
   }
}
