/*
 * Checks that PBM's notifications to VC reach the VcStandIn object store: IO filter policy changes
 * pushed by VCNotificationServiceImpl with retries, and an associate event posted through the PBM
 * task executor. Each test starts a new PBM instance over a new temporary key-value store
 * directory and stops it afterwards, so persisted rows from one test are not seen by the next. The
 * retry test controls how many VC calls fail through a "failures" counter on the iofilterpolicy
 * object. The pushes happen asynchronously, so the test polls with await before it asserts.
 */
package com.vmware.pbm.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.constants.SamplePolicyComponentEnums;
import com.vmware.pbm.profile.impl.VCNotificationServiceImpl;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.binding.impl.vim.IoFilterManager_Impl.SpbmIoFilterInfoImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.IoFilterManager.SpbmIoFilterInfo;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.vc.VcStandIn;

class VcNotificationsTest {
   private PbmLocalService pbm;

   @BeforeEach
   void start() throws Exception {
      // Both properties are set before initInstance, which builds the Spring context from them. A
      // fresh temp directory gives each test an empty store.
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      // Initializes the VC client after the service is running. The retry pushes and the posted
      // event both go out through it.
      pbm.getSpringService().getBean(VpxdClientManager.class).initialize();
   }

   @AfterEach
   void stop() {
      pbm.stop();
   }

   @Test
   void ioFilterRuleChangeIsPushedWithRetries() throws Exception {
      // Seeds the persistence with one IOFILTER provider, its URL and one IO filter capability
      // that maps category ENCRYPTION to vib "vib-n15". The later assertion expects the pushed
      // filters to be "vib-n15@ENCRYPTION", which joins that vib id and that category.
      VpIdToCapabilityProfileIdsStorageIdsMap vp = new VpIdToCapabilityProfileIdsStorageIdsMap();
      vp.setVpId("vp-n15");
      vp.setVpType("IOFILTER");
      VpUrlToIdMap url = new VpUrlToIdMap();
      url.setVpUrl("https://vp-n15/vasa");
      url.setVpId("vp-n15");
      pbm.getSpringService().getBean(PersistenceManager.class).batchInsert(new CapabilityProfile[0],
            new StorageIdToCapabilityProfileIdsMap[0], vp, url, new IoFilterCapabilityInfo[] {
               new IoFilterCapabilityInfo("vmwarevmcrypt@ENCRYPTION", "vib-n15", "vp-n15") });
      VCNotificationServiceImpl service =
            pbm.getSpringService().getBean(VCNotificationServiceImpl.class);
      // With a zero sleep between attempts, retries run back to back and the awaits below end
      // quickly.
      service.setSleepIntervalSecs(0);
      VcStandIn vc = VcStandIn.get();

      // Encryption added to a policy: its IO filter rules reach VC at the second attempt.
      vc.set("iofilterpolicy", "p-n15", "failures", "1");
      // The old constraints are empty and the new ones come from the VMCRYPT sample component, so
      // the change adds encryption to p-n15.
      service.updateIOFilterPolicyChange(new ProfileId("p-n15"), new SubProfileCapabilityConstraints(),
            SamplePolicyComponentEnums.VMCRYPTPC.newCapabilityBasedProfileCreateSpec().getConstraints());
      await(() -> "vib-n15@ENCRYPTION".equals(vc.getObject("iofilterpolicy", "p-n15").get("filters")));
      // The counter went from 1 to 0. This shows that each failed VC call takes one off it before
      // the next attempt passes.
      assertEquals("0", vc.getObject("iofilterpolicy", "p-n15").get("failures"));

      // VC failing on every call: three attempts, then the change is given up.
      vc.set("iofilterpolicy", "p-n15", "failures", "5");
      service.updateIOFilterPolicyChange(new ProfileId("p-n15"),
            new SpbmIoFilterInfo[] { new SpbmIoFilterInfoImpl("vib-n15", "CACHE") });
      // Starting from 5, three failed attempts leave 5 - 3 = 2.
      await(() -> "2".equals(vc.getObject("iofilterpolicy", "p-n15").get("failures")));
      // The extra wait gives a fourth attempt, if one were made, time to lower the counter
      // further. The assertion that follows rules that out. Its filters are still the ones from
      // the first push, so the CACHE change never landed.
      Thread.sleep(300);
      assertEquals(Map.of("failures", "2", "filters", "vib-n15@ENCRYPTION"),
            vc.getObject("iofilterpolicy", "p-n15"));
   }

   @Test
   void eventPostedForDiskIsInTheEventsOfVc() throws Exception {
      // The disk key is "<vm>:<disk>". The event is expected on the VM, with the full disk ref
      // joined by colons in its arguments.
      ServerObjectRef disk = new ServerObjectRef("virtualDiskId", "vm-n15:2001", "vc-uuid-n15");
      // get() blocks until the poster task finishes, so the event is already stored when the
      // events are read.
      pbm.getSpringService().getBean(PbmTaskExecutor.class).submitTask(
            VpxdEventPosterTask.createAssociateEventTask(disk, new ProfileId("p-n15"),
                  pbm.getSpringService().getBean(VpxdClientManager.class))).get();

      // Filtering on objectId keeps events that other tests posted to the shared store out of the
      // count.
      List<Map<String, String>> events = VcStandIn.get().getObjects("event").values().stream()
            .filter(e -> "vm-n15".equals(e.get("objectId"))).collect(Collectors.toList());
      assertEquals(1, events.size());
      assertEquals("com.vmware.pbm.profile.associate", events.get(0).get("eventTypeId"));
      assertEquals("VirtualMachine", events.get(0).get("objectType"));
      assertEquals("EntityId=virtualDiskId:vm-n15:2001:vc-uuid-n15,ProfileId=p-n15",
            events.get(0).get("arguments"));
   }

   /**
    * Polls at most 100 times, 100 ms apart, so about 10 s in all. The final check makes a timeout
    * fail the test instead of passing silently.
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condition.getAsBoolean());
   }
}
