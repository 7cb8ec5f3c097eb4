/*
 * Checks how vendor provider sync fills the SPS and PBM stores and the PolicyDataCache when
 * providers are added to or removed from a running SMS service. start gives VcStandIn one legacy
 * provider and several version-3.0 providers, then starts SMS and PBM on one shared common context
 * and a temporary store. The tests share these static services, and each adds its own provider id,
 * so one test's data doesn't change another's results. Sync runs in the background, so tests wait
 * for a namespace to appear in the cache before they check profiles, schemas and storage mappings.
 * Two tests check the refused mixed provider and a sync thread for an unknown provider, and the
 * last checks that PBMProviderFactory registers its providers with the managed object server.
 */
package com.vmware.sps.vp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.pbm.PBMProviderFactory;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.SmsStandIn;
import com.vmware.vim.sms.fault.ProviderValidationException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Server;

class VasaProviderSyncTest {
   private static SmsLocalService sms;
   private static PbmLocalService pbm;
   private static PersistenceManager spsPm;
   /**
    * The PBM persistence manager, which holds the capability schema metadata, separate from the
    * SPS one in spsPm.
    */
   private static com.vmware.pbm.persistence.PersistenceManager pbmPm;
   private static PolicyDataCache cache;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // The legacy provider, version 1.0, has two capabilities; its storage vpt-lun1 carries
      // cap-gold, and datastore vpt-ds1 lists vpt-lun1, which links the Gold profile to vpt-ds1.
      vc.put("provider", "vpt-legacy", Map.of("version", "1.0", "url", "https://vpt-legacy/vasa",
            "namespace", "com.vpt.legacy", "capability.cap-gold", "Gold",
            "capability.cap-silver", "Silver", "storage.vpt-lun1", "cap-gold"));
      vc.put("datastore", "vpt-ds1", Map.of("type", "VMFS", "storageIds", "vpt-lun1"));
      // vpt-v3 and vpt-v3rm share one layout with a namespace, a speed schema, one profile and one
      // storage container naming that profile.
      for (String id : new String[] { "vpt-v3", "vpt-v3rm" }) {
         vc.put("provider", id, Map.of("version", "3.0", "url", "https://" + id + "/vasa",
               "namespace", "com." + id, "schema.com." + id, "speed",
               "profile." + id + "-p", "speed:fast", "storage." + id + "-sc", id + "-p"));
      }
      // vpt-v3unk has no namespace key, and its container names an unknown profile before the real
      // one.
      vc.put("provider", "vpt-v3unk", Map.of("version", "3.0", "url", "https://vpt-v3unk/vasa",
            "schema.com.vpt-v3unk", "speed", "profile.vpt-v3unk-p", "speed:fast",
            "storage.vpt-v3unk-sc", "vpt-v3unk-none,vpt-v3unk-p"));
      // vpt-mixed declares both a com.* schema and an IOFilter schema, the mix that addProvider
      // refuses.
      vc.put("provider", "vpt-mixed", Map.of("version", "3.0", "url", "https://vpt-mixed/vasa",
            "schema.com.vpt-mixed", "speed", "schema.IOFilter.vpt", "cache"));
      System.setProperty("kv.store.dir", Files.createTempDirectory("vasa-sync").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      // SMS and PBM are built from the same common context, so providers added through SMS sync
      // into the PBM stores.
      ApplicationContext common =
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null);
      sms = SmsLocalService.initInstance(common);
      pbm = PbmLocalService.initInstance(common);
      pbm.run();
      spsPm = pbm.getSpringService().getBean(PersistenceManager.class);
      pbmPm = pbm.getSpringService().getBean(com.vmware.pbm.persistence.PersistenceManager.class);
      cache = pbm.getSpringService().getBean(PolicyDataCache.class);
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      sms.stop();
   }

   private static void await(BooleanSupplier condition) throws InterruptedException {
      // Polls up to 200 times at 100 ms intervals, about 20 seconds, and stops as soon as the
      // condition holds.
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      // The condition is checked once more so that a timeout fails the test.
      assertTrue(condition.getAsBoolean());
   }

   /**
    * Collects the unique profile ids that the SPS store holds for one provider.
    */
   private static Set<String> profileIds(String vpId) {
      return spsPm.getAllCapabilityProfiles().stream().map(vo -> vo.getValue())
            .filter(p -> vpId.equals(p.getVpId()))
            .map(p -> p.getCapabilityBasedProfile().getProfileId().getUniqueId())
            .collect(Collectors.toSet());
   }

   private static Set<String> schemaIds(String vpId) {
      return pbmPm.getAllVpCapabilityObjectMetadataInfo().stream().map(vo -> vo.getValue())
            .filter(info -> vpId.equals(info.getVpId())).map(info -> info.getSchemaId())
            .collect(Collectors.toSet());
   }

   private static String legacyProfileId(String name) {
      // The expected id comes from the same PBMUtil call with namespace com.vpt.legacy and the
      // capability name as both name and id.
      return PBMUtil.getCapabilityBasedProfile("com.vpt.legacy", name, name).getProfileId()
            .getUniqueId();
   }

   @Test
   void legacyProviderSyncStoresProfilesSchemaAndNamespace() throws Exception {
      sms.getStandIn().addProvider("vpt-legacy");
      // The namespace appears in the cache with a VASA10 suffix on the provider namespace; the
      // test waits for it before checking the stores.
      await(() -> cache.fetchNamespaceInfoOrNull("com.vpt.legacy.VASA10") != null);
      assertEquals(Set.of(legacyProfileId("Gold"), legacyProfileId("Silver")),
            profileIds("vpt-legacy"));
      // The schema id is the namespace with _1.0 appended.
      assertEquals(Set.of("com.vpt.legacy.VASA10_1.0"), schemaIds("vpt-legacy"));
      assertEquals("com.vpt.legacy.VASA10", cache.fetchPersistenceNamespace("vpt-lun1"));

      AssociationProvider associations =
            pbm.getSpringService().getBean("spsAssociationProvider", AssociationProvider.class);
      BlockingFuture<ServerObjectRef[]> datastores = new BlockingFuture<>();
      // A null second argument to queryAssociatedEntity; the only entity returned is vpt-ds1,
      // found through vpt-lun1 and cap-gold.
      associations.queryAssociatedEntity(new ProfileId(legacyProfileId("Gold")), null, datastores);
      assertEquals(List.of("vpt-ds1"),
            Arrays.stream(datastores.get()).map(ServerObjectRef::getKey).collect(Collectors.toList()));
   }

   @Test
   void vasa3ProviderSyncStoresResourceProfileSchemaAndContainer() throws Exception {
      sms.getStandIn().addProvider("vpt-v3");
      await(() -> cache.fetchNamespaceInfoOrNull("com.vpt-v3") != null);
      assertEquals(Set.of("vpt-v3-p"), profileIds("vpt-v3"));
      assertEquals(Set.of("com.vpt-v3_1.0"), schemaIds("vpt-v3"));
      // The storage container id maps to the provider's namespace.
      assertEquals("com.vpt-v3", cache.fetchPersistenceNamespace("vpt-v3-sc"));

      // a storage whose first profile is unknown still gets the profile it also names
      sms.getStandIn().addProvider("vpt-v3unk");
      await(() -> cache.fetchNamespaceInfoOrNull("com.vpt-v3unk") != null);
      // The container lists vpt-v3unk-none first, yet its first stored profile info is
      // vpt-v3unk-p.
      assertEquals("vpt-v3unk-p", spsPm.getStorageIdToCapabilityProfileIdsMap("vpt-v3unk-sc")
            .get(0).getValue().getCapabilityProfileInfos()[0].getCapabilityProfileId());
   }

   @Test
   void removedProviderLeavesNoData() throws Exception {
      SmsStandIn standIn = sms.getStandIn();
      standIn.addProvider("vpt-v3rm");
      await(() -> cache.fetchNamespaceInfoOrNull("com.vpt-v3rm") != null);
      standIn.removeProvider("vpt-v3rm");
      // Waits until the cache, the profile store and the schema store no longer hold any vpt-v3rm
      // data, then checks the storage mapping too.
      await(() -> cache.fetchNamespaceInfoOrNull("com.vpt-v3rm") == null
            && profileIds("vpt-v3rm").isEmpty() && schemaIds("vpt-v3rm").isEmpty());
      assertTrue(spsPm.getStorageIdToCapabilityProfileIdsMap("vpt-v3rm-sc").isEmpty());
   }

   @Test
   void providerMixingPersistenceAndIoFilterSchemasIsRefused() {
      // addProvider throws at once, so no waiting is needed.
      ProviderValidationException e = assertThrows(ProviderValidationException.class,
            () -> sms.getStandIn().addProvider("vpt-mixed"));
      assertTrue(e.getMessage().contains("cannot have both"));
   }

   @Test
   void syncOfProviderNotFoundEnds() {
      // Built for provider id vpt-none, which VcStandIn was not given, with the collectors from
      // the running service.
      VendorProviderPolicySyncThread sync = new VendorProviderPolicySyncThread(
            sms.getPolicyManager(), pbm.getSpringService().getBean(LegacyVasaDataCollector.class),
            pbm.getSpringService().getBean(NonLegacyVasaDataCollector.class),
            new ProviderSyncInfo("vpt-none", "https://vpt-none/vasa", "com.vpt.none", "3.0"));
      // run is called on the test thread; if it does not return within 10 seconds the test fails
      // and run is interrupted.
      assertTimeoutPreemptively(Duration.ofSeconds(10), sync::run);
   }

   @Test
   void providerFactoryServesTheSpbmProviders() throws Exception {
      ManagedObjectReference complianceRef = new ManagedObjectReference("ComplianceProvider", "vpt");
      ManagedObjectReference finderRef = new ManagedObjectReference("PlacementHubFinder", "vpt");
      AssociationProvider associations =
            pbm.getSpringService().getBean("spsAssociationProvider", AssociationProvider.class);
      PBMProviderFactory factory = new PBMProviderFactory();
      factory.setProfileProvider(pbm.getSpringService().getBean(ProfileProvider.class));
      factory.setAssociationProvider(associations);
      // Lambdas stand for the compliance provider and the placement hub finder, each returning its
      // own reference.
      factory.setComplianceProvider((ComplianceProvider) () -> complianceRef);
      factory.setPlacementHubFinder((PlacementHubFinder) () -> finderRef);
      // spsInit is called after all four setters, so it sees every provider.
      factory.spsInit();
      // The association provider is registered under its own reference, and the object under the
      // fixed SPBM AssociationProvider reference has the same class.
      assertSame(associations, Server.getManagedObject(associations._getRef()));
      assertSame(associations.getClass(), Server.getManagedObject(
            new ManagedObjectReference("AssociationProvider", "SPBM AssociationProvider"))
            .getClass());
   }
}
