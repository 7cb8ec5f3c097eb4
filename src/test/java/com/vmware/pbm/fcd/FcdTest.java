/*
 * Checks how PBM tracks first class disks (FCDs). It covers FcdManager's create, read, update and
 * delete of FCD records, and StaleFcdAssociationCleanup, which removes associations of FCDs that
 * VC no longer has. It also covers the removal of disk associations when their VM is deleted, and
 * the resolution of an associated FCD to its datastore hub. The VC inventory of two datastores and
 * two FCDs is set up once for the class. Tests that change it restore it in finally blocks, so
 * every test sees the same inventory. Each test starts PBM over a fresh key-value directory, so
 * associations start empty.
 */
package com.vmware.pbm.fcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.vc.VcStandIn;

class FcdTest {
   /**
    * FCD_1 and FCD_2 exist in the VC inventory set up below. FCD_3 is never put in VC.
    */
   private static final String FCD_1 = "6f1c0a10-0000-4000-8000-00000000fc01";
   private static final String FCD_2 = "6f1c0a10-0000-4000-8000-00000000fc02";
   private static final String FCD_3 = "6f1c0a10-0000-4000-8000-00000000fc03";

   private PbmLocalService pbm;
   private PersistenceManager persistenceManager;
   private FcdManager fcdManager;

   @BeforeAll
   static void inventory() {
      VcStandIn vc = VcStandIn.get();
      for (String ds : List.of("1", "2")) {
         // These URLs are the ones passed to fcdManager.create, which ties each FCD record to one
         // of these datastore objects.
         vc.put("datastore", "ds-fcdtest-" + ds, Map.of("url", "ds:///fcdtest/" + ds + "/",
               "type", "VMFS"));
      }
      vc.set("fcd", FCD_1, "datastore", "ds-fcdtest-1");
      vc.set("fcd", FCD_2, "datastore", "ds-fcdtest-2");
   }

   @BeforeEach
   void start() throws Exception {
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      pbm.createSystemProfiles();
      // This client manager is looked up by bean name rather than by type.
      pbm.getSpringService().getBean("adminConnVpxdClientManager", VpxdClientManager.class)
            .initialize();
      persistenceManager = pbm.getSpringService().getBean(PersistenceManager.class);
      fcdManager = pbm.getSpringService().getBean(FcdManager.class);
   }

   @AfterEach
   void stop() {
      pbm.stop();
   }

   /**
    * Builds the entity ref from the type name, the key and the VC guid, then stores an association
    * of it with the VSAN default profile.
    */
   private ServerObjectRef associate(String key, ObjectType type) {
      ServerObjectRef entity = new ServerObjectRef(type.name(), key, VcStandIn.get().getVcGuid());
      persistenceManager.insertEntityAssociationData(List.of(
            new EntityAssociationData(entity, DefaultProfileEnums.VSAN.profileId(), false)));
      return entity;
   }

   /**
    * Collects the entity keys of every stored association as a set, so order and repeats do not
    * affect the comparisons.
    */
   private Set<String> associated() {
      return persistenceManager.getAllEntityAssociationData().stream()
            .map(a -> a.getValue().getEntity().getKey()).collect(Collectors.toSet());
   }

   /**
    * Stores both the FCD record (id to datastore URL) and an association for it, which is what the
    * cleanup examines.
    */
   private void storeFcd(String fcdId, String dsUrl) {
      fcdManager.create(fcdId, dsUrl);
      associate(fcdId, ObjectType.virtualDiskUUID);
   }

   private void runCleanup() {
      pbm.getSpringService().getBean(StaleFcdAssociationCleanup.class).run();
   }

   @Test
   void cleanupRemovesTheAssociationOfAnFcdDeletedFromVc() {
      storeFcd(FCD_1, "ds:///fcdtest/1/");
      storeFcd(FCD_2, "ds:///fcdtest/2/");
      // While both FCDs still exist in VC, cleanup keeps both associations.
      runCleanup();
      assertEquals(Set.of(FCD_1, FCD_2), associated());

      // Once FCD_1 is gone from VC, cleanup removes both its association and its FCD record.
      VcStandIn.get().remove("fcd", FCD_1);
      try {
         runCleanup();
         assertEquals(Set.of(FCD_2), associated());
         assertNull(fcdManager.get(FCD_1));
      } finally {
         // The inventory is set only once in @BeforeAll, so FCD_1 is put back for the tests that
         // run later.
         VcStandIn.get().set("fcd", FCD_1, "datastore", "ds-fcdtest-1");
      }
   }

   @Test
   void fcdOnADatastoreWhoseListingFailsKeepsItsAssociation() {
      // Listing FCDs on this datastore fails. FCD_3 is absent from VC, yet the test expects its
      // association to survive cleanup, so a failed listing does not count as a deletion.
      VcStandIn.get().put("datastore", "ds-fcdtest-3",
            Map.of("url", "ds:///fcdtest/3/", "fcdListingFault", "datastore offline"));
      try {
         storeFcd(FCD_3, "ds:///fcdtest/3/");
         runCleanup();
         assertEquals(Set.of(FCD_3), associated());
      } finally {
         VcStandIn.get().remove("datastore", "ds-fcdtest-3");
      }
   }

   @Test
   void fcdRecordIsCreatedReadUpdatedAndDeletedById() {
      assertEquals("ds:///fcdtest/1/", fcdManager.create(FCD_1, "ds:///fcdtest/1/").getDatastoreUrl());
      // update replaces the datastore URL of the record with the same id.
      fcdManager.update(List.of(new FcdInfo.FcdInfoBuilder(FCD_1, "ds:///fcdtest/2/").build()));
      assertEquals("ds:///fcdtest/2/", fcdManager.get(FCD_1).getDatastoreUrl());
      fcdManager.delete(List.of(FCD_1));
      assertNull(fcdManager.get(FCD_1));
   }

   @Test
   void deletingAVmRemovesTheAssociationsOfItsDisks() {
      VcStandIn.get().put("vm", "vm-fcdtest-1", Map.of("datastore", "ds-fcdtest-1",
            "disks", "2000"));
      // Keys are "<vm>:<disk>". The second VM id starts with the first one's id as a string, and
      // its association must survive. So the removal matches the VM id exactly rather than as a
      // prefix. Removal is checked right after remove, without waiting.
      associate("vm-fcdtest-1:2000", ObjectType.virtualDiskId);
      associate("vm-fcdtest-10:2000", ObjectType.virtualDiskId);
      VcStandIn.get().remove("vm", "vm-fcdtest-1");
      assertEquals(Set.of("vm-fcdtest-10:2000"), associated());
   }

   @Test
   void entitySubjectOfAnAssociatedFcdIsOnItsDatastore() throws Exception {
      fcdManager.create(FCD_2, "ds:///fcdtest/2/");
      ServerObjectRef fcd = associate(FCD_2, ObjectType.virtualDiskUUID);
      Set<Pair<Entity, EntitySubject>> subjects = pbm.getSpringService()
            .getBean(ProfileProcessor.class).getEntitySubjects(Set.of(fcd));
      EntitySubject subject = subjects.iterator().next().getRight();
      assertEquals(FCD_2, subject.getEntity().getKey());
      assertEquals("ds-fcdtest-2", subject.getHub().getHubId());
      assertEquals(DefaultProfileEnums.VSAN.profileId().getUniqueId(),
            subject.getProfile().getProfileId());
   }
}
