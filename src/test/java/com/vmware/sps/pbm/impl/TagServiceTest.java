/*
 * Checks that TagService returns the same category and tag names for datastores and hosts whether
 * the feature.VAPI_TAGGING_SPBM property is set or not. It also checks that the datastore tag
 * poller reports a tag attached while it runs. inventory fills the shared VcStandIn once with two
 * categories, three tags, three datastores and a host, and shortens the poller's first delay and
 * period. restore puts those static settings back after the class. Each test gets its own
 * container on a new KV directory, with the query, tagging and vpxd client managers initialized
 * after run.
 */
package com.vmware.sps.pbm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.qs.listener.DatastoreTagChangeListener;
import com.vmware.pbm.qs.listener.DatastoreTagChangePoller;
import com.vmware.pbm.util.Properties;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.serviceclient.tag.TagClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.vc.VcStandIn;

class TagServiceTest {
   private PbmLocalService pbm;

   @BeforeAll
   static void inventory() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // A category gets its display name here. Tags point to categories by id, and datastores and
      // hosts list tag ids separated by commas.
      vc.set("category", "cat-t15-tier", "name", "Tier");
      vc.set("category", "cat-t15-site", "name", "Site");
      vc.put("tag", "tag-t15-gold", Map.of("name", "Gold", "category", "cat-t15-tier"));
      vc.put("tag", "tag-t15-east", Map.of("name", "East", "category", "cat-t15-site"));
      vc.put("tag", "tag-t15-silver", Map.of("name", "Silver", "category", "cat-t15-tier"));
      vc.put("datastore", "ds-t15-a", Map.of("type", "VMFS", "tags", "tag-t15-gold,tag-t15-east"));
      vc.put("datastore", "ds-t15-b", Map.of("type", "NFS", "tags", "tag-t15-silver"));
      // ds-t15-c starts without tags; the poller test attaches one later.
      vc.set("datastore", "ds-t15-c", "type", "VMFS");
      vc.put("host", "host-t15-a", Map.of("tags", "tag-t15-east"));
      // The first poll comes at once and the next ones every second.
      pollerInitialDelay(Duration.ZERO);
      Properties.getInstance().setProperty(new HashMap<>(Map.of("pbm.tagSevicePollingPeriod", "1")));
   }

   @AfterAll
   static void restore() throws Exception {
      // Both settings are static, so without this reset the short delay and period would carry
      // into later test classes in the same JVM.
      pollerInitialDelay(Duration.ofMinutes(5));
      Properties.getInstance().setProperty(new HashMap<>(Map.of("pbm.tagSevicePollingPeriod", "20")));
   }

   private static void pollerInitialDelay(Duration delay) throws Exception {
      // INITIAL_DELAY is a private static field, so it is written by reflection with a null
      // target.
      Field field = DatastoreTagChangePoller.class.getDeclaredField("INITIAL_DELAY");
      field.setAccessible(true);
      field.set(null, delay);
   }

   @BeforeEach
   void start() throws Exception {
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      // The client managers are initialized explicitly after run, before any test looks up tags.
      pbm.getSpringService().getBean(QsClientManager.class).initialize();
      pbm.getSpringService().getBean(TagClientManager.class).initialize();
      pbm.getSpringService().getBean(VpxdClientManager.class).initialize();
   }

   @AfterEach
   void stop() {
      pbm.stop();
   }

   private Map<String, List<String>> tags(List<PlacementHub> hubs) {
      // Turns the lookup into hub id mapped to category/tag names, e.g. ds-t15-a to Tier/Gold and
      // Site/East. TreeMap sorts the keys, and the merge keeps the first list if a hub id repeats.
      Map<PlacementHub, TagInformation[]> tags =
            pbm.getSpringService().getBean(TagService.class).getMapOfAssociatedTags(hubs);
      return tags.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getHubId(),
            e -> Arrays.stream(e.getValue()).map(t -> t.getCategoryName() + "/" + t.getTagName())
                  .collect(Collectors.toList()), (a, b) -> a, TreeMap::new));
   }

   @Test
   void tagsOfDatastoresAreTheSameThroughQueryServiceAndTaggingClient() {
      List<PlacementHub> hubs = List.of(new PlacementHub("Datastore", "ds-t15-a"),
            new PlacementHub("Datastore", "ds-t15-b"), new PlacementHub("Datastore", "ds-t15-c"));
      // ds-t15-c has no tags and is expected to be absent from the result.
      Map<String, List<String>> expected = Map.of("ds-t15-a", List.of("Tier/Gold", "Site/East"),
            "ds-t15-b", List.of("Tier/Silver"));
      assertEquals(expected, tags(hubs));
      // The same hubs are looked up again with the feature property set. finally clears it, so
      // other tests run without it even if the assertion fails.
      System.setProperty("feature.VAPI_TAGGING_SPBM", "true");
      try {
         assertEquals(expected, tags(hubs));
      } finally {
         System.clearProperty("feature.VAPI_TAGGING_SPBM");
      }
   }

   @Test
   void tagsOfHostsAreTheSameThroughQueryServiceAndTaggingClient() {
      List<PlacementHub> hubs = List.of(new PlacementHub("HostSystem", "host-t15-a"));
      Map<String, List<String>> expected = Map.of("host-t15-a", List.of("Site/East"));
      assertEquals(expected, tags(hubs));
      System.setProperty("feature.VAPI_TAGGING_SPBM", "true");
      try {
         assertEquals(expected, tags(hubs));
      } finally {
         System.clearProperty("feature.VAPI_TAGGING_SPBM");
      }
   }

   @Test
   @SuppressWarnings("unchecked")
   void tagAttachedWhileRunningReachesTheListenerAtTheNextPoll() throws Exception {
      List<String> changed = new CopyOnWriteArrayList<>();
      // The listener bean list is fetched by name and given a listener that records each reported
      // datastore id.
      pbm.getSpringService().getBean("datastoreTagChangeListeners", List.class)
            .add((DatastoreTagChangeListener) changed::add);
      // The poller runs only once background threads start.
      pbm.startBackgroundThreads();
      // The first poll reports both datastores that already carry tags.
      await(() -> changed.containsAll(List.of("ds-t15-a", "ds-t15-b")));

      changed.clear();
      // Attaches Gold to the untagged datastore while the poller runs.
      VcStandIn.get().set("datastore", "ds-t15-c", "tags", "tag-t15-gold");
      await(() -> !changed.isEmpty());
      // Waits past at least one more one-second poll, so the check also proves that no other or
      // repeated datastore is reported.
      Thread.sleep(1500);
      assertEquals(List.of("ds-t15-c"), changed);
   }

   private static void await(BooleanSupplier condition) throws InterruptedException {
      // At most 100 checks 100 ms apart, about 10 seconds. After that, the final assert fails if
      // the condition still does not hold.
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condition.getAsBoolean());
   }
}
