/*
 * Starts a local PBM service on a KV store directory and checks, through
 * CapabilityMetadataManagerService, which capability schemas it serves. The common namespace is
 * served after the first start and again after a restart on the same directory. The PMem namespace
 * appears only when its feature property is set. A provider's schema is served only for its
 * vendor, and only until the provider is unregistered. Each test calls start itself, and stop runs
 * after each test, clearing the feature property so it does not carry into the next test.
 */
package com.vmware.pbm.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.app.CommonSpringService;

class CapabilityMetadataTest {
   private static final String COMMON_NS = "com.vmware.storageprofile.std";

   private PbmLocalService pbm;
   private CapabilityMetadataManagerService manager;

   /**
    * The properties are set before the service is created and run; passing the same directory
    * again reopens the data stored by an earlier run.
    */
   private void start(String kvDir) throws Exception {
      System.setProperty("kv.store.dir", kvDir);
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      manager = pbm.getSpringService().getBean(CapabilityMetadataManagerService.class);
   }

   @AfterEach
   void stop() {
      System.clearProperty("feature.PMemV2");
      pbm.stop();
   }

   /**
    * Reduces the fetched schemas to a set of namespace strings, so order and repeats do not affect
    * the assertions.
    */
   private Set<String> namespaces(String vendor) {
      return manager.fetchCapabilitySchema(vendor, null).stream()
            .map(s -> s.getNamespaceInfo().getNamespace()).collect(Collectors.toSet());
   }

   @Test
   void commonSchemaIsServedAfterStartAndAfterRestart() throws Exception {
      String kvDir = Files.createTempDirectory("kv").toString();
      start(kvDir);
      assertEquals(Set.of(COMMON_NS), namespaces(null));
      // Flattens the STORAGE type's metadata per category into "namespace/id" strings, for example
      // COMMON_NS followed by "/Encryption".
      Set<String> capabilities = manager
            .fetchCapabilityMetadataPerCategory(new ResourceType("STORAGE"), null, false, null)
            .stream().flatMap(c -> Arrays.stream(c.getCapabilityMetadata()))
            .map(m -> m.getId().getNamespace() + "/" + m.getId().getId())
            .collect(Collectors.toSet());
      assertEquals(Set.of(COMMON_NS + "/Encryption", COMMON_NS + "/StorageTier"), capabilities);

      // Stopping and starting on the same kvDir reopens the persisted store; the AfterEach stop
      // then shuts down the second instance.
      stop();
      start(kvDir);
      // Exactly one schema after the restart, so the common schema is not added a second time
      // beside the stored one.
      assertEquals(1, manager.fetchCapabilitySchema(null, null).size());
   }

   @Test
   void pmemSchemaIsRegisteredOnlyWithItsFeature() throws Exception {
      // Set before start so the feature is on while the service starts; the AfterEach method
      // clears it again.
      System.setProperty("feature.PMemV2", "true");
      start(Files.createTempDirectory("kv").toString());
      assertEquals(Set.of(COMMON_NS, "PMem"), namespaces(null));
   }

   @Test
   void providerSchemaIsServedForItsVendorUntilUnregistered() throws Exception {
      start(Files.createTempDirectory("kv").toString());
      SchemaService schemaService = pbm.getSpringService().getBean(SchemaService.class);
      CapabilityObjectSchema.NamespaceInfo namespace = new CapabilityObjectSchema.NamespaceInfo();
      namespace.setNamespace("acme");
      namespace.setVersion("2.0");
      // Vendor "acme-vendor", namespace "acme" version 2.0, with one "replication" category
      // holding no capability metadata, so only the namespace and vendor filtering are exercised.
      CapabilityObjectSchema schema = new CapabilityObjectSchema(
            new CapabilityObjectSchema.VendorInfo("acme-vendor", null), namespace, null,
            new CapabilityObjectMetadataPerCategory[] { new CapabilityObjectMetadataPerCategory(
                  "replication", new CapabilityMetadata[0]) });
      CapabilityProviderInfo provider = new CapabilityProviderInfo("vp-acme", "acme_2.0");
      schemaService.registerCapabilityMetadata(provider,
            new CapabilityObjectMetadataInfo("STORAGE", new CapabilityObjectSchema[] { schema }));

      // "acme-vendor" sees only "acme", not the common namespace, and another vendor's query does
      // not include "acme".
      assertEquals(Set.of("acme"), namespaces("acme-vendor"));
      assertFalse(namespaces("other-vendor").contains("acme"));
      List<?> stored = manager.fetchCapabilityMetadata(provider);
      assertEquals(1, stored.size());

      // After unregistering, the vendor sees no schema and the null-vendor query is back to the
      // common namespace alone.
      schemaService.unregisterCapabilityMetadata(provider);
      assertTrue(namespaces("acme-vendor").isEmpty());
      assertEquals(Set.of(COMMON_NS), namespaces(null));
   }
}
