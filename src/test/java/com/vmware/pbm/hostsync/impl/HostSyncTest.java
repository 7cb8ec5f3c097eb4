/*
 * Checks host sync. After PBM starts, the requirement profile ids and datastore infos are pushed
 * through the vSAN health client to vSAN hosts whose version is accepted. Hosts and datastores
 * added while PBM runs are also synced, and refused pushes are retried. Each test resets
 * VcStandIn, seeds two datastores, adds hosts, and then calls start. What a host holds is read
 * back with the POLICY_INFO and DATASTORE_INFO content keys. It is compared, by polling for up to
 * 30 s, with the profile ids PBM reports and the expected datastore URLs.
 */
package com.vmware.pbm.hostsync.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.hostsync.HostSyncManager;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.vsanhealth.VsanHealthClientManager;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmDatastoreInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

class HostSyncTest {
   private PbmLocalService pbm;

   @BeforeEach
   void inventory() {
      // Resetting before and after each test keeps hosts and datastores from leaking between tests
      // or into other classes.
      VcStandIn.reset();
      datastore("ds9-a", "VSAN");
      datastore("ds9-b", "VMFS");
   }

   @AfterEach
   void stop() {
      pbm.stop();
      VcStandIn.reset();
   }

   private static void datastore(String moId, String type) {
      // The URL pattern here must match the one urls() builds for the expected sets.
      VcStandIn.get().put("datastore", moId, Map.of("url", "ds:///vmfs/volumes/" + moId + "/",
            "type", type, "storageIds", "vsan:" + moId));
   }

   /**
    * Any extra arguments are key/value pairs. For example, host("h", "7.0.1", "refusePushes", "2")
    * adds refusePushes=2. An odd count would fail with an index out of bounds at more[i + 1].
    */
   private static void host(String moId, String version, String... more) {
      Map<String, String> attributes = new HashMap<>(Map.of("version", version,
            "config.vsanHostConfig.enabled", "true"));
      for (int i = 0; i < more.length; i += 2) {
         attributes.put(more[i], more[i + 1]);
      }
      VcStandIn.get().put("host", moId, attributes);
   }

   /** Starts PBM as StorageMain does, up to the vSAN health client. */
   private void start() throws Exception {
      System.setProperty("kv.store.dir", Files.createTempDirectory("hostsync").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      pbm.createSamplePolicyComponents();
      pbm.createSystemProfiles();
      pbm.getSpringService().getBean(HostSyncManager.class).initializeVsanHealthClient();
   }

   /**
    * queryProfile fills the future asynchronously, and get() blocks for the result. The returned
    * ids are the set each synced host is expected to hold.
    */
   private Set<String> requirementProfiles() throws Exception {
      BlockingFuture<ProfileId[]> ids = new BlockingFuture<>();
      pbm.getProfileManager().queryProfile(new ResourceType("STORAGE"), "REQUIREMENT", ids);
      return Arrays.stream(ids.get()).map(ProfileId::getUniqueId).collect(Collectors.toSet());
   }

   /**
    * Returns null when nothing was ever pushed to the host, as opposed to an empty set. The
    * unsupported-host assertions rely on that null.
    */
   private static Set<String> policies(String host) {
      HostSpbmPolicyInfo[] held = (HostSpbmPolicyInfo[]) VcStandIn.get().getContent("host", host,
            VsanHealthClientManager.POLICY_INFO);
      return held == null ? null
            : Arrays.stream(held).map(HostSpbmPolicyInfo::getPolicyId).collect(Collectors.toSet());
   }

   private static Set<String> datastoreUrls(String host) {
      HostSpbmDatastoreInfo[] held = (HostSpbmDatastoreInfo[]) VcStandIn.get().getContent("host",
            host, VsanHealthClientManager.DATASTORE_INFO);
      return held == null ? null : Arrays.stream(held).map(HostSpbmDatastoreInfo::getDatastoreUrl)
            .collect(Collectors.toSet());
   }

   private static Set<String> urls(String... datastores) {
      return Arrays.stream(datastores).map(ds -> "ds:///vmfs/volumes/" + ds + "/")
            .collect(Collectors.toSet());
   }

   /** Waits until the host holds the requirement profiles and the datastores, or fails. */
   private void awaitSynced(String host, String... datastores) throws Exception {
      // The expected profiles are read once, before polling starts, so the target does not change
      // while waiting.
      Set<String> profiles = requirementProfiles();
      await(() -> profiles.equals(policies(host)) && urls(datastores).equals(datastoreUrls(host)));
   }

   private static void await(BooleanSupplier condition) throws InterruptedException {
      // The condition is checked before the deadline, so a condition that is true at once passes
      // without sleeping. Past the deadline, the assertion fails with "timed out".
      long end = System.currentTimeMillis() + 30_000;
      while (!condition.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < end, "timed out");
         Thread.sleep(100);
      }
   }

   @Test
   void startPushesProfilesAndDatastoresToSupportedVsanHostsOnly() throws Exception {
      host("h9-u1", "7.0.1");
      host("h9-v8", "8.0.2");
      // Hosts at 7.0.1 and 8.0.2 are expected to receive pushes, and the host at 6.7.0 receives
      // nothing.
      host("h9-old", "6.7.0");
      start();
      assertFalse(requirementProfiles().isEmpty());
      awaitSynced("h9-u1", "ds9-a", "ds9-b");
      awaitSynced("h9-v8", "ds9-a", "ds9-b");
      assertNull(policies("h9-old"));
      assertNull(datastoreUrls("h9-old"));
      VsanHealthClientManager client = pbm.getSpringService().getBean(VsanHealthClientManager.class);
      PolicyInfoCacheImpl policyInfoCache = pbm.getSpringService().getBean(PolicyInfoCacheImpl.class);
      // The hash PBM computes over its policy info (argument true) must equal the hash the host
      // reports, so the host holds the same policies.
      assertEquals(policyInfoCache.getSpbmComputedPolicyInfoHash(true),
            client.getComputedHashInfo("h9-u1").getPolicyInfoHash());
   }

   @Test
   void hostsAndDatastoresChangedWhileRunningReachHostSync() throws Exception {
      host("h9-on", "7.0.2");
      start();
      awaitSynced("h9-on", "ds9-a", "ds9-b");
      // Powering the host off must remove it from the host state map. This is asserted at once,
      // with no wait.
      VcStandIn.get().set("host", "h9-on", "summary.runtime.powerState", "poweredOff");
      assertFalse(pbm.getSpringService().getBean(HostSyncManagerImpl.class)
            .getHostStateMapForUnitTest().containsKey("h9-on"));
      // A host and a datastore added after start are both synced, and the new host's datastore
      // list includes ds9-c.
      host("h9-added", "8.0.0");
      datastore("ds9-c", "VMFS");
      awaitSynced("h9-added", "ds9-a", "ds9-b", "ds9-c");
   }

   @Test
   void refusedPushIsRetriedAfterBackOff() throws Exception {
      // Taken before start, so the measured time covers every back-off wait: 1000 + 2000 = 3000 ms
      // at least.
      long started = System.currentTimeMillis();
      host("h9-refusing", "7.0.1", "refusePushes", "2");
      start();
      awaitSynced("h9-refusing", "ds9-a", "ds9-b");
      // two refusals: waits of 1 s, then 2 s, before the push that passes
      assertTrue(System.currentTimeMillis() - started >= 3000);
      // The counter drops by one for each refused push, from 2 to 0.
      assertEquals("0", VcStandIn.get().getObject("host", "h9-refusing").get("refusePushes"));
   }
}
