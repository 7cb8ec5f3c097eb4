/*
 * Checks that records written through PersistenceManager survive a restart of the local service
 * and can be read back by key and by each secondary lookup. Each test inserts a profile, an entity
 * association or a compliance result, calls restart, and then queries the reopened store. Each
 * test also checks that a key that was never written returns null. The key-value directory and the
 * Spring config name are set once as system properties before all tests, so every restart reopens
 * the same on-disk store.
 */
package com.vmware.pbm.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.kv.VersionedObject;

class PersistenceManagerTest {
   /**
    * Common Spring context, built once per class and handed to every PbmLocalService.initInstance
    * call; only pbm and persistenceManager are replaced on each start.
    */
   private static ApplicationContext common;
   private PbmLocalService pbm;
   private PersistenceManager persistenceManager;

   @BeforeAll
   static void kvDirectory() throws Exception {
      // One temporary directory serves the whole class, so records from earlier tests stay in it.
      // That is why each test uses a random UUID and checks with anyMatch instead of exact counts
      // where the query spans all records.
      Path dir = Files.createTempDirectory("kv");
      System.setProperty("kv.store.dir", dir.toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      common = CommonSpringService.createSpringAppContext("common-spring-config.xml", null);
   }

   @BeforeEach
   void start() throws Exception {
      pbm = PbmLocalService.initInstance(common);
      pbm.run();
      // Fetched again after every run because the bean belongs to the service instance that the
      // next stop discards.
      persistenceManager = pbm.getSpringService().getBean(PersistenceManager.class);
   }

   @AfterEach
   void stop() {
      pbm.stop();
   }

   /**
    * Stop before start, so the reads after a restart go to a new service instance over the same
    * kv.store.dir.
    */
   private void restart() throws Exception {
      stop();
      start();
   }

   @Test
   void profileIsReadBackByKeyAndByCategoryAfterRestart() throws Exception {
      ProfileId id = new ProfileId(UUID.randomUUID().toString());
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(id);
      profile.setName("gold-" + id.getUniqueId());
      profile.setProfileCategory("REQUIREMENT");
      profile.setResourceType(new ResourceType("STORAGE"));
      persistenceManager.insert(profile);
      restart();

      // The same profile is found both by its ProfileId and by its name.
      assertEquals(profile, persistenceManager.getCapabilityBasedProfile(id).getValue());
      assertEquals(profile,
            persistenceManager.getProfileByProfileName(profile.getName()).getValue());
      assertTrue(persistenceManager.getProfileByResourceTypeProfileCategory(
            new ResourceType("STORAGE"), "REQUIREMENT").stream()
            .anyMatch(v -> v.getValue().equals(profile)));
      // Same resource type but a different category gives an empty list, so the lookup filters on
      // both values.
      assertTrue(persistenceManager.getProfileByResourceTypeProfileCategory(
            new ResourceType("STORAGE"), "RESOURCE").isEmpty());
      // An unknown id gives null itself, not a VersionedObject holding null; callers must check
      // before calling getValue.
      assertNull(persistenceManager.getCapabilityBasedProfile(new ProfileId("missing")));
   }

   @Test
   void associationIsReadBackByEntityAndByProfile() throws Exception {
      ProfileId id = new ProfileId(UUID.randomUUID().toString());
      ServerObjectRef vm = new ServerObjectRef("virtualMachine", "vm-" + id.getUniqueId(), "vc");
      persistenceManager.insertEntityAssociationData(
            Collections.singletonList(new EntityAssociationData(vm, id, false)));
      restart();

      VersionedObject<EntityAssociationData> read = persistenceManager.getAssociationData(vm);
      assertEquals(id, read.getValue().getProfileId());
      List<VersionedObject<EntityAssociationData>> byProfile =
            persistenceManager.getAssociationData(id, "virtualMachine");
      // Exactly one match, because the profile id is a fresh UUID that no other association in the
      // shared store refers to.
      assertEquals(1, byProfile.size());
      assertTrue(persistenceManager.getAllEntityAssociationDataByPagination().stream()
            .anyMatch(v -> v.getValue().getEntity().equals(vm)));
      assertNull(persistenceManager.getAssociationData(
            new ServerObjectRef("virtualMachine", "vm-missing", "vc")));
   }

   @Test
   void complianceResultIsReadBackByKeyStatusAndPage() throws Exception {
      ProfileId id = new ProfileId(UUID.randomUUID().toString());
      ComplianceResult result = new ComplianceResult();
      result.setEntity(new ServerObjectRef("virtualMachine", "vm-" + id.getUniqueId(), "vc"));
      result.setProfile(id);
      result.setComplianceStatus("nonCompliant");
      persistenceManager.insertComplianceResults(Collections.singletonList(result));
      restart();

      // The key under which a compliance result is stored is not built by this test. It is found
      // by scanning all keys for one that contains the profile UUID or the VM name, and
      // orElseThrow fails the test if none does.
      String key = persistenceManager.getAllComplianceResultsKeys().stream()
            .filter(k -> k.contains(id.getUniqueId()) || k.contains("vm-" + id.getUniqueId()))
            .findFirst().orElseThrow();
      assertEquals(result, persistenceManager.getComplianceResult(key).getValue());
      // The lookup by status and profile returns the bare ComplianceResult values, not
      // VersionedObject wrappers, so they compare equal to a list holding the inserted result.
      assertEquals(Collections.singletonList(result),
            persistenceManager.getComplianceResultsBySecondaryKeys("nonCompliant", id));
      // The same profile with another status matches nothing, so both secondary keys take part in
      // the lookup.
      assertTrue(persistenceManager.getComplianceResultsBySecondaryKeys("compliant", id).isEmpty());
      assertTrue(persistenceManager.getAllComplianceResultsByPagination().contains(result));
      assertNull(persistenceManager.getComplianceResult("missing"));
   }
}
