/*
 * Exercises ProfileProcessor and PolicyDataCache inside one PBM container that every test in the
 * class shares. start boots the container once. It stores the schemas of schemas.xml in the cache
 * as provider vp-1 with namespace VSAN, and converts twoSubProfiles.xml into the domain Profile
 * the tests read. The tests check that conversion, flattening by filter, grouping of capabilities
 * by namespace owner, cache lookups, and the equality rules of capabilities, namespaces and
 * discrete sets. Container, cache and profile are static, so schemas saved by one test stay in the
 * cache for the others.
 */
package com.vmware.spbm.domain.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.DiscreteSet;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.PropertyInstance;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.SchemaNamespaceInfo.ProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.app.CommonSpringService;

class ProfileProcessorTest {
   private static PbmLocalService pbm;
   private static ProfileProcessor processor;
   private static PolicyDataCache cache;
   private static Profile profile;

   @BeforeAll
   static void start() throws Exception {
      // Set before the container is created and run, so its startup can find the PBM Spring config
      // through this property.
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      // The common context built here becomes the parent of the container's own Spring context, as
      // StorageMainTest checks.
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      processor = pbm.getSpringService().getBean(ProfileProcessor.class);
      cache = pbm.getSpringService().getBean(PolicyDataCache.class);
      try (InputStream in = ProfileProcessorTest.class.getResourceAsStream("schemas.xml")) {
         // Saved under provider vp-1, whose sync info also supplies the VASA version that
         // cacheAnswersNamespaceAndStorageLookups expects.
         saveSchemas(in, "vp-1", "VSAN");
      }
      try (InputStream in = ProfileProcessorTest.class.getResourceAsStream("twoSubProfiles.xml")) {
         // The stream is parsed as a vmodl CapabilityBasedProfile and then turned into the domain
         // model that ProfileProcessor works on.
         profile = Profile.convertToDomainProfile(QsUtils.getVmodlObjectFromStream(in,
               QsUtils.getVmodlField(CapabilityBasedProfile.class)));
      }
   }

   @AfterAll
   static void stop() {
      pbm.stop();
   }

   @Test
   void profileConvertsWithItsSubProfilesCapabilitiesAndValues() {
      assertEquals("0e4bd2c3-7b8d-4d8b-a1a5-6f2f3c9d0001", profile.getProfileId());
      // Ids are collected in order, sub-profile by sub-profile, so the expected list also fixes
      // which sub-profile holds which capability.
      List<String> ids = profile.getSubProfiles().stream()
            .flatMap(s -> s.getCapabilityInstances().stream()).map(CapabilityInstance::getId)
            .collect(Collectors.toList());
      // The first two ids come from the first sub-profile and the last from the second, matching
      // the group size of two checked in the grouping test.
      assertEquals(Arrays.asList("hostFailuresToTolerate", "Tier", "cache@vib-1@CACHE"), ids);
      // Index 1 of the first sub-profile is the Tier capability, whose namespace is a tag
      // namespace.
      CapabilityInstance tag = profile.getSubProfiles().get(0).getCapabilityInstances().get(1);
      assertTrue(tag.hasTagNamespace());
      // A tag rule's value converts to a DiscreteSet of the tag names, not to a single string.
      assertEquals(new DiscreteSet.Builder<Object>(Arrays.asList("silver", "gold")).build(),
            tag.getPropertyInstances().get(0).getValue());
      // Each converted property keeps a back-reference to the capability that holds it.
      assertEquals(tag, tag.getPropertyInstances().get(0).getParent());
   }

   @Test
   void flattenTakesFirstSubProfileThatPassesTheFilterAndExposesInternalIoFilters()
         throws Exception {
      // A filter that accepts everything stops at the first sub-profile, so the second
      // sub-profile's capability is absent.
      Set<CapabilityInstance> all = processor.flattenProfile(profile, c -> true);
      assertEquals(Set.copyOf(profile.getSubProfiles().get(0).getCapabilityInstances()), all);

      // Only the cache capability of the second sub-profile passes this filter, so flattening
      // passes over the first sub-profile and returns that capability alone.
      Set<CapabilityInstance> ioFilters = processor.flattenProfile(profile,
            c -> c.getNamespace().equalsIgnoreCase(Namespace.IOFILTER_VP_EXPOSED_NAMESPACE));
      assertEquals(1, ioFilters.size());
      CapabilityInstance cache = ioFilters.iterator().next();
      assertEquals("cache@vib-1@CACHE", cache.getId());
      assertEquals(cache, cache.getPropertyInstances().get(0).getParent());

      // A filter that nothing passes yields an empty set rather than null or a failure.
      assertTrue(processor.flattenProfile(profile, c -> false).isEmpty());
   }

   @Test
   void capabilitiesAreGroupedByTheOwnersOfTheirNamespaces() throws Exception {
      Map<SchemaNamespaceInfo, Set<CapabilityInstance>> vsanGroup =
            processor.aggregateByOwnerID(profile.getSubProfiles().get(0));
      assertEquals(1, vsanGroup.size());
      SchemaNamespaceInfo owner = vsanGroup.keySet().iterator().next();
      assertEquals(Collections.singleton("VSAN"), owner.getOwnerIds());
      assertEquals(NamespaceTypeEnum.PERSISTENCE, owner.getNamespaceType());
      assertEquals(2, vsanGroup.get(owner).size());

      SubProfile hostBased = profile.getSubProfiles().get(1);
      // The second sub-profile's namespace comes from provider vp-1 and is typed as an internal
      // VAIO data service.
      SchemaNamespaceInfo vaio = processor.aggregateByOwnerID(hostBased).keySet().iterator().next();
      assertEquals(Collections.singleton("vp-1"), vaio.getOwnerIds());
      assertEquals(NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE, vaio.getNamespaceType());
      assertTrue(processor.isInternalVaioNamespace("cacheVendor"));
   }

   @Test
   void ownersSharingANamespaceKeepTheirOwnProviders() throws Exception {
      // Template with three slots: attributes of the outer element, the line-of-service value, and
      // extra elements placed after it.
      String los = "<lineOfService%s><lineOfService>%s</lineOfService>%s</lineOfService>";
      saveSchema("vp-7a", "pp7A", String.format(los, "", "PERSISTENCE", ""));
      saveSchema("vp-7b", "pp7B", String.format(los, "", "PERSISTENCE", ""));
      // A replication data service from a third provider, declared compatible with both
      // persistence namespaces through xsi:type and two compatiblePersistenceSchemaNamespace
      // elements.
      saveSchema("vp-7s", "pp7Svc", String.format(los,
            " xsi:type=\"PersistenceBasedDataServiceInfo\"", "REPLICATION",
            "<compatiblePersistenceSchemaNamespace>pp7A</compatiblePersistenceSchemaNamespace>"
                  + "<compatiblePersistenceSchemaNamespace>pp7B</compatiblePersistenceSchemaNamespace>"));
      // One capability per namespace, each with id c and one property p equal to 1, all placed in
      // a single sub-profile.
      List<CapabilityInstance> capabilities = Arrays.asList("pp7Svc", "pp7A", "pp7B").stream()
            .map(ns -> new CapabilityInstance.Builder(Collections.singletonList(
                  new PropertyInstance<>("p", 1)), ns, "c").build())
            .collect(Collectors.toList());
      // Maps each group's owner ids to its provider ids. Collectors.toMap throws on a repeated
      // key, so two groups with the same owners would also fail the test.
      Map<Set<String>, Set<String>> providers = processor
            .aggregateByOwnerID(new SubProfile.Builder("shared", capabilities).build()).keySet()
            .stream().collect(Collectors.toMap(SchemaNamespaceInfo::getOwnerIds,
                  i -> i.getProviderInfos().stream().map(ProviderInfo::getProviderId)
                        .collect(Collectors.toSet())));
      // The service namespace forms no group of its own. Each persistence group holds its own
      // provider plus vp-7s: pp7A gets vp-7a and vp-7s, and pp7B gets vp-7b and vp-7s.
      assertEquals(Map.of(Set.of("pp7A"), Set.of("vp-7a", "vp-7s"),
            Set.of("pp7B"), Set.of("vp-7b", "vp-7s")), providers);
   }

   private static void saveSchema(String provider, String namespace, String lineOfService) {
      // Wraps one CapabilityObjectSchema in the list format saveSchemas parses. The xsi prefix is
      // declared so that an xsi:type in the line of service resolves.
      String xml = "<schemas xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><item>"
            + "<CapabilityObjectSchema><namespaceInfo><namespace>" + namespace
            + "</namespace></namespaceInfo>" + lineOfService + "</CapabilityObjectSchema></item></schemas>";
      saveSchemas(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), provider, namespace);
   }

   /** Stores the schemas of the stream as the provider's (VASA 1.5) in the policy data cache. */
   private static void saveSchemas(InputStream in, String provider, String namespace) {
      List<CapabilityObjectSchema> schemas = QsUtils.getPropertiesFromStream(in,
            QsUtils.getVmodlField(CapabilityObjectSchema.class));
      cache.saveNamespaceInfoMap(schemas.toArray(new CapabilityObjectSchema[0]),
            new ProviderSyncInfo(provider, "https://" + provider + "/vasa", namespace, "1.5"));
   }

   @Test
   void cacheAnswersNamespaceAndStorageLookups() {
      // Maps storage id VSAN:ABC to the VSAN persistence namespace, owned by vp-1.
      cache.saveStorageToPersistenceNamespaceMapping(
            Collections.singletonMap("VSAN:ABC", "VSAN"), "vp-1");
      // Lookups ignore case: vsan:abc and VSAN:abc both find the VSAN:ABC entry, and an unknown id
      // gives null.
      assertEquals("VSAN", cache.fetchStorageIdInfo("vsan:abc").getPersistenceNamespace());
      assertEquals("1.5", cache.fetchStorageIdInfo("VSAN:abc").getVasaVersion());
      assertNull(cache.fetchStorageIdInfo("vvol:unknown"));

      assertEquals(NamespaceTypeEnum.PERSISTENCE, cache.fetchNamespaceInfo("PMem").getNamespaceType());
      // The plain lookup throws InvalidArgument for an unknown namespace, while the OrNull variant
      // returns null.
      assertThrows(InvalidArgument.class, () -> cache.fetchNamespaceInfo("unknownVendor"));
      assertNull(cache.fetchNamespaceInfoOrNull("unknownVendor"));
   }

   @Test
   void capabilityAndSetEqualityIgnoreOrderAndNamespaceCaseCounts() {
      PropertyInstance<Integer> a = new PropertyInstance<>("a", 1);
      PropertyInstance<Integer> b = new PropertyInstance<>("b", 2);
      CapabilityInstance ab = new CapabilityInstance.Builder(Arrays.asList(a, b), "VSAN", "x").build();
      CapabilityInstance ba = new CapabilityInstance.Builder(Arrays.asList(b, a), "VSAN", "x").build();
      // Property order does not matter for equality, and hashCode agrees, so such instances behave
      // as one set member.
      assertEquals(ab, ba);
      assertEquals(ab.hashCode(), ba.hashCode());
      // The capability's namespace is compared with case, so VSAN and vsan differ.
      assertNotEquals(ab, new CapabilityInstance.Builder(Arrays.asList(a, b), "vsan", "x").build());
      assertTrue(Namespace.NS_VSAN.equalsIgnoreCase("vsan"));
      // Namespace offers equalsIgnoreCase for case-blind checks, while equals stays
      // case-sensitive.
      assertFalse(Namespace.newInstance("vsan").equals(Namespace.NS_VSAN));
      // Discrete sets compare as sets: duplicates and order are ignored, so {a, a, b} equals {b,
      // a}.
      assertEquals(new DiscreteSet.Builder<>(Arrays.asList("a", "a", "b")).build(),
            new DiscreteSet.Builder<>(Arrays.asList("b", "a")).build());
   }
}
