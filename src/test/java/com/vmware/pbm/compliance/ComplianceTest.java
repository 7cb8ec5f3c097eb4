/*
 * Starts one service for the whole class through ServiceStart after filling VcStandIn with
 * providers, datastores, VMs, disks and a first class disk. It then stores three profiles with
 * their associations and registers the first class disk with FcdManager. Most tests trigger a
 * computation, either computeCompliance on one datastore, the periodic checker or a pre-inserted
 * pending record, and poll ComplianceStore until results appear. Other tests check
 * ComplianceTable's combining and the compliance provider registry. Service state is shared by all
 * tests, so each test asserts only on the entities of the datastores it uses.
 */
package com.vmware.pbm.compliance;

import static com.vmware.sps.ServiceStart.insertProfile;
import static com.vmware.sps.ServiceStart.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.compliance.impl.PeriodicDatastoreComplianceChecker;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.ServiceStart;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * Compliance of the entities of VVol datastores on a VASA 2.0 storage container offering speed
 * "fast": cmp-ds1 holds two VMs (three disks) and a first class disk, cmp-ds4 one VM; the VMFS
 * datastores cmp-ds2 and cmp-ds5 hold one VM each, cmp-vsan (vSAN) a disk of cmp-vm7 that vSAN
 * reports non compliant. Profile cmp-fast asks for speed "fast", cmp-tier for a tier
 * only another provider's storage offers. The service is started as the README command does.
 */
class ComplianceTest {
   /**
    * V2 and OTHER are the namespaces of the two 2.0 providers' schemas; IO_FILTER is the namespace
    * of the IO filter rule and also the start of its capability id.
    */
   private static final String V2 = "com.cmp.v2";
   private static final String OTHER = "com.cmp.other";
   private static final String IO_FILTER = "cmpcache";

   private static PbmLocalService pbm;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // As the keys read, cmp-v2 serves capability speed with value fast on storage cmp-sc, and
      // cmp-o serves tier gold on cmp-lun; every datastore in this test lists cmp-sc or a VSAN id,
      // none cmp-lun.
      vc.put("provider", "cmp-v2", Map.of("version", "2.0", "url", "https://cmp-v2/vasa",
            "schema." + V2, "speed", "profile.cmp-fast", "speed:fast", "storage.cmp-sc", "cmp-fast"));
      vc.put("provider", "cmp-o", Map.of("version", "2.0", "url", "https://cmp-o/vasa",
            "schema." + OTHER, "tier", "profile.cmp-gold", "tier:gold", "storage.cmp-lun", "cmp-gold"));
      vc.put("datastore", "cmp-ds1", Map.of("type", "VVOL", "storageIds", "cmp-sc",
            "url", "ds:///cmp-ds1/"));
      vc.put("datastore", "cmp-ds4", Map.of("url", "ds:///cmp-ds4/", "type", "VVOL", "storageIds", "cmp-sc"));
      vc.put("datastore", "cmp-ds2", Map.of("url", "ds:///cmp-ds2/", "type", "VMFS", "storageIds", "cmp-sc"));
      vc.put("datastore", "cmp-ds5", Map.of("url", "ds:///cmp-ds5/", "type", "VMFS", "storageIds", "cmp-sc"));
      // Disks are keyed "<vm>:<disk key>" in the references below, so "2000,2001" gives
      // cmp-vm1:2000 and cmp-vm1:2001.
      vc.put("vm", "cmp-vm1", Map.of("datastore", "cmp-ds1", "disks", "2000,2001"));
      vc.put("vm", "cmp-vm2", Map.of("datastore", "cmp-ds1", "disks", "2000"));
      vc.put("vm", "cmp-vm4", Map.of("datastore", "cmp-ds4"));
      vc.put("vm", "cmp-vm5", Map.of("datastore", "cmp-ds2"));
      vc.put("vm", "cmp-vm6", Map.of("datastore", "cmp-ds5"));
      vc.put("fcd", "cmp-fcd1", Map.of("datastore", "cmp-ds1"));
      vc.put("datastore", "cmp-vsan", Map.of("url", "ds:///cmp-vsan/", "type", "VSAN",
            "storageIds", "vsan:cmp"));
      // cmp-vm7 itself sits on VMFS cmp-ds2, but its disk 2000 is on cmp-vsan with backing object
      // cmp-obj, whose compliance is set to nonCompliant.
      vc.put("vm", "cmp-vm7", Map.of("datastore", "cmp-ds2", "disks", "2000",
            "disk.2000.datastore", "cmp-vsan", "disk.2000.backing", "cmp-obj"));
      vc.put("vsanobject", "cmp-obj", Map.of("compliance", "nonCompliant"));
      // The 3.0 provider serves the IO filter schema, whose capability id is IO_FILTER followed by
      // "@cmp-vib@CACHE".
      vc.put("provider", "cmp-io", Map.of("version", "3.0", "url", "https://cmp-io/vasa",
            "schema.IOFilter.cmp", IO_FILTER + "@cmp-vib@CACHE"));
      vc.put("datastore", "cmp-ds6", Map.of("url", "ds:///cmp-ds6/", "type", "VVOL", "storageIds", "cmp-sc"));
      vc.put("vm", "cmp-vm8", Map.of("datastore", "cmp-ds6"));
      pbm = ServiceStart.start("compliance", OTHER, V2, IO_FILTER);
      PersistenceManager pm = pbm.getSpringService().getBean(PersistenceManager.class);
      insertProfile(pbm, "cmp-fast", rule(V2, "speed", "fast"));
      insertProfile(pbm, "cmp-tier", rule(OTHER, "tier", "gold"));
      // cmp-io pairs an IO filter rule with the same speed rule as cmp-fast; only cmp-vm8 on
      // cmp-ds6 is associated with it.
      insertProfile(pbm, "cmp-io", rule(IO_FILTER, IO_FILTER + "@cmp-vib@CACHE", "on"),
            rule(V2, "speed", "fast"));
      pm.insert(new EntityAssociationData(vm("cmp-vm8"), new ProfileId("cmp-io"), false));
      // Every entity in this list gets cmp-fast, including the VMs on VMFS cmp-ds2 and cmp-ds5 and
      // cmp-vm7's disk on the VSAN datastore; cmp-vm1's disk 2001 gets cmp-tier instead.
      for (ServerObjectRef entity : new ServerObjectRef[] { vm("cmp-vm1"), disk("cmp-vm1:2000"),
            vm("cmp-vm2"), disk("cmp-vm2:2000"), fcd("cmp-fcd1"), vm("cmp-vm4"), vm("cmp-vm5"),
            vm("cmp-vm6"), disk("cmp-vm7:2000") }) {
         pm.insert(new EntityAssociationData(entity, new ProfileId("cmp-fast"), false));
      }
      pm.insert(new EntityAssociationData(disk("cmp-vm1:2001"), new ProfileId("cmp-tier"), false));
      // Registered with cmp-ds1's URL; the cmp-ds1 computation stores a result for fcd("cmp-fcd1")
      // among its six.
      pbm.getSpringService().getBean(FcdManager.class).update(
            List.of(new FcdInfo.FcdInfoBuilder("cmp-fcd1", "ds:///cmp-ds1/").build()));
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      SmsLocalService.getInstance().stop();
   }

   private static ServerObjectRef vm(String key) {
      return new ServerObjectRef("virtualMachine", key, null);
   }

   /**
    * Disk references use type "virtualDiskId" with "vm:disk" keys; first class disks use
    * "virtualDiskUUID" with the disk's own key.
    */
   private static ServerObjectRef disk(String key) {
      return new ServerObjectRef("virtualDiskId", key, null);
   }

   private static ServerObjectRef fcd(String key) {
      return new ServerObjectRef("virtualDiskUUID", key, null);
   }

   /**
    * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more so a timeout fails
    * the test instead of passing silently.
    */
   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condition.getAsBoolean());
   }

   /** The stored results of the entities, by entity key. */
   private static Map<String, ComplianceResult> stored(ServerObjectRef... entities) {
      // Collectors.toMap throws IllegalStateException on two results with one entity key, so a
      // duplicate stored result fails the test.
      return pbm.getSpringService().getBean(ComplianceStore.class)
            .getComplianceResult(Arrays.asList(entities)).stream()
            .collect(Collectors.toMap(r -> r.getEntity().getKey(), r -> r));
   }

   @Test
   void datastoreComputationStoresAResultPerEntity() throws Exception {
      // Six results are expected on cmp-ds1: two VMs, three disks and the first class disk.
      pbm.getSpringService().getBean(ComplianceService.class).computeCompliance("cmp-ds1");
      ServerObjectRef[] entities = { vm("cmp-vm1"), disk("cmp-vm1:2000"), disk("cmp-vm1:2001"),
            vm("cmp-vm2"), disk("cmp-vm2:2000"), fcd("cmp-fcd1") };
      waitFor(() -> stored(entities).size() == 6);
      Map<String, ComplianceResult> results = stored(entities);
      for (ServerObjectRef entity : entities) {
         // cmp-vm1:2001 is checked apart because its profile cmp-tier asks for tier gold, which
         // the cmp-sc storage of cmp-ds1 is not given.
         if (!entity.getKey().equals("cmp-vm1:2001")) {
            assertEquals("compliant", results.get(entity.getKey()).getComplianceStatus());
         }
      }
      ComplianceResult tier = results.get("cmp-vm1:2001");
      assertEquals("nonCompliant", tier.getComplianceStatus());
      assertEquals("cmp-tier", tier.getProfile().getUniqueId());
      // The first violated policy names the expected capability by namespace OTHER and id "tier".
      assertEquals(new CapabilityMetadata.UniqueId(OTHER, "tier"),
            tier.getViolatedPolicies()[0].getExpectedValue().getId());
   }

   @Test
   void ioFilterRulesLeaveTheComplianceToTheStorageRules() throws Exception {
      // cmp-vm8's profile holds the IO filter rule and the speed rule; the result is compliant, as
      // cmp-ds6 offers speed fast.
      pbm.getSpringService().getBean(ComplianceService.class).computeCompliance("cmp-ds6");
      waitFor(() -> stored(vm("cmp-vm8")).size() == 1);
      assertEquals("compliant", stored(vm("cmp-vm8")).get("cmp-vm8").getComplianceStatus());
   }

   @Test
   void vsanEntitiesGetTheComplianceVsanReports() throws Exception {
      // The disk's status is the nonCompliant set on cmp-obj, and the result names the profile
      // associated with it, cmp-fast.
      pbm.getSpringService().getBean(ComplianceService.class).computeCompliance("cmp-vsan");
      waitFor(() -> stored(disk("cmp-vm7:2000")).size() == 1);
      ComplianceResult result = stored(disk("cmp-vm7:2000")).get("cmp-vm7:2000");
      assertEquals("nonCompliant", result.getComplianceStatus());
      assertEquals("cmp-fast", result.getProfile().getUniqueId());
   }

   @Test
   void pendingComputationOfDatastoreIsNotStartedAgain() throws Exception {
      PersistenceManager pm = pbm.getSpringService().getBean(PersistenceManager.class);
      // The record is inserted first, so the computation finds one already pending. A fixed wait
      // is used because the test checks that nothing appears, which polling cannot confirm; the
      // record is still there afterwards.
      pm.insert(new DatastoreComputeComplianceData("cmp-ds5"));
      pbm.getSpringService().getBean(ComplianceService.class).computeCompliance("cmp-ds5");
      Thread.sleep(1000);
      assertTrue(stored(vm("cmp-vm6")).isEmpty());
      assertNotNull(pm.getDatastoreComputeCompliance("cmp-ds5"));
   }

   @Test
   void periodicCheckerComputesTheVVolDatastoresOnly() throws Exception {
      // run is called directly, not on a schedule. cmp-vm4 on VVOL cmp-ds4 gets a result, while
      // cmp-vm5 on VMFS cmp-ds2 still has none after a further half second.
      pbm.getSpringService().getBean(PeriodicDatastoreComplianceChecker.class).run();
      waitFor(() -> stored(vm("cmp-vm4")).size() == 1);
      assertEquals("compliant", stored(vm("cmp-vm4")).get("cmp-vm4").getComplianceStatus());
      Thread.sleep(500);
      assertTrue(stored(vm("cmp-vm5")).isEmpty());
   }

   @Test
   void complianceTableCombinesByTheRules() throws Exception {
      // Each case here returns the second status, with the flag either true or false; a status
      // name outside the table raises IllegalArgumentException.
      ComplianceTable table = ComplianceTable.getInstance();
      assertEquals("nonCompliant", table.computeComplianceStatus("compliant", "nonCompliant", true));
      assertEquals("compliant", table.computeComplianceStatus("nonCompliant", "compliant", false));
      assertEquals("unknown", table.computeComplianceStatus("outOfDate", "unknown", true));
      assertEquals("outOfDate", table.computeComplianceStatus("nonCompliant", "outOfDate", false));
      assertEquals("compliant", table.computeComplianceStatus("notApplicable", "compliant", true));
      assertEquals("failed", table.computeComplianceTaskStatus("success", "failed", true));
      assertEquals("success", table.computeComplianceTaskStatus("failed", "success", false));
      assertThrows(IllegalArgumentException.class,
            () -> table.computeComplianceStatus("compliant", "noSuchStatus", true));
   }

   @Test
   void providerRegisteredTwiceIsReplacedAndUnknownOneIsNotFound() throws Exception {
      ComplianceProviderRegistryService registry =
            pbm.getSpringService().getBean(ComplianceProviderRegistryService.class);
      // Before any registration, the null filters list only the built-in entity provider.
      assertEquals(List.of("SPBM Compliance Provider for Entity"), registry
            .fetchComplianceProviderInfo(null, null).stream().map(ComplianceProviderInfo::getName)
            .collect(Collectors.toList()));
      AssociationMetadata metadata = new AssociationMetadata();
      metadata.setAssociableEntityType("ServerObjectRef");
      metadata.setAssociableProfileType("CapabilityBased");
      // The same unique id is registered under "first" and then "second"; done.get() waits for
      // each registration, so the second always follows the first.
      for (String name : new String[] { "first", "second" }) {
         BlockingFuture<Void> done = new BlockingFuture<>();
         registry.registerComplianceProvider(new ComplianceProviderInfo("cmp-provider", "local",
               name, metadata, new ManagedObjectReference("ComplianceProvider", "cmp")), done);
         done.get();
      }
      List<ComplianceProviderInfo> found =
            registry.fetchComplianceProviderInfo("ServerObjectRef", null);
      // Only "second" is listed under cmp-provider, so the later registration replaced the earlier
      // one instead of adding a duplicate.
      assertEquals(List.of("second"), found.stream().filter(p -> p.getUniqueId()
            .equals("cmp-provider")).map(ComplianceProviderInfo::getName).collect(Collectors.toList()));
      // An entity type that no provider declares gives an empty list.
      assertNull(registry.fetchComplianceProviderInfo("Other", null).stream().findAny().orElse(null));

      BlockingFuture<Void> unknown = new BlockingFuture<>();
      ((ComplianceProviderRegistry) registry).unregisterComplianceProvider("cmp-none", unknown);
      ExecutionException e = assertThrows(ExecutionException.class, unknown::get);
      assertInstanceOf(NotFound.class, e.getCause());
   }
}
