package com.vmware.pbm.placement;

import static com.vmware.sps.ServiceStart.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.sps.ServiceStart;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.ProfileToDatastoreInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * Placement on three datastores: ds1 (VMFS) on a VASA 2.0 storage offering speed "fast", ds2
 * (NFS) on one offering "slow" and with the system label "Gold" of a VASA 1.0 provider, ds3 (VVol)
 * on a VASA 3.0 storage container offering encryption "yes". The service is started as the README
 * command starts it (StorageMain.main).
 */
class PlacementTest {
   private static final String V2 = "com.plc.v2";
   private static final String V3 = "com.plc.v3";
   /**
    * Every query covers the same three datastores, so the maps built by check are always keyed
    * plc-ds1, plc-ds2 and plc-ds3.
    */
   private static final PlacementHub[] HUBS = { hub("plc-ds1"), hub("plc-ds2"), hub("plc-ds3") };

   private static PbmLocalService pbm;
   private static PlacementSolver solver;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // The map declares the capability ids of namespace V2 under the schema key and gives each
      // profile entry its capability values. Storage entries tie each storage id to a profile:
      // plc-lun1 to plc-fast (speed fast, tier gold) and plc-lun2 to plc-slow (speed slow, tier
      // silver).
      vc.put("provider", "plc-v2", Map.of("version", "2.0", "url", "https://plc-v2/vasa",
            "schema." + V2, "speed,tier", "profile.plc-fast", "speed:fast,tier:gold",
            "profile.plc-slow", "speed:slow,tier:silver", "storage.plc-lun1", "plc-fast", "storage.plc-lun2", "plc-slow"));
      vc.put("provider", "plc-v3", Map.of("version", "3.0", "url", "https://plc-v3/vasa",
            "schema." + V3, "encryption", "profile.plc-enc", "encryption:yes",
            "storage.plc-sc", "plc-enc"));
      // The VASA 1.0 provider gives only a namespace and a capability labelled Gold, bound to
      // storage id plc-lun2l.
      vc.put("provider", "plc-v1", Map.of("version", "1.0", "url", "https://plc-v1/vasa",
            "namespace", "com.plc.v1", "capability.plc-gold", "Gold",
            "storage.plc-lun2l", "plc-gold"));
      vc.put("datastore", "plc-ds1", Map.of("type", "VMFS", "storageIds", "plc-lun1"));
      // plc-ds2 carries storage ids from two providers, the 1.0 one and the 2.0 one. That lets it
      // match plc-gold and still report speed slow for plc-fast.
      vc.put("datastore", "plc-ds2", Map.of("type", "NFS", "storageIds", "plc-lun2l,plc-lun2"));
      vc.put("datastore", "plc-ds3", Map.of("type", "VVOL", "storageIds", "plc-sc"));
      // Profiles are inserted only after the start, because profile stores them through the
      // started service's PersistenceManager.
      pbm = ServiceStart.start("placement", "com.plc.v1.VASA10", V2, V3);
      solver = pbm.getSpringService().getBean(PlacementSolver.class);
      profile("plc-fast", rules("r1", rule(V2, "speed", "fast")));
      // Same speed rule as plc-fast plus tier platinum. plc-lun1 offers tier gold, so this profile
      // only fits plc-ds1 once tier is made a hint.
      profile("plc-fast-platinum", rules("r1", rule(V2, "speed", "fast"),
            rule(V2, "tier", "platinum")));
      profile("plc-enc-no", rules("r1", rule(V3, "encryption", "no")));
      // Two rule sets. The expected placement, plc-ds1 and plc-ds3, shows that a hub is compatible
      // when it satisfies either set.
      profile("plc-fast-or-enc", rules("r1", rule(V2, "speed", "fast")),
            rules("r2", rule(V3, "encryption", "yes")));
      profile("plc-gold", rules("r1", rule("com.plc.v1.VASA10", "SystemLabel", "Gold")));
      profile("plc-thin", rules("r1", rule("com.vmware.storage.diskprovisioning",
            "provisioningType", "thin")));
      // The namespace belongs to no registered provider; namespaceUnknownToTheCacheFailsTheCheck
      // expects the whole request to fail rather than return per-hub errors.
      profile("plc-unknown", rules("r1", rule("com.plc.nowhere", "speed", "fast")));
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      SmsLocalService.getInstance().stop();
   }

   private static PlacementHub hub(String id) {
      return new PlacementHub("Datastore", id);
   }

   private static SubProfile rules(String name, CapabilityInstance... rules) {
      return new SubProfile(name, rules);
   }

   private static void profile(String id, SubProfile... ruleSets) {
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(new ProfileId(id));
      profile.setName(id);
      profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
      profile.setResourceType(new ResourceType("STORAGE"));
      profile.setConstraints(new SubProfileCapabilityConstraints(ruleSets));
      pbm.getSpringService().getBean(PersistenceManager.class).insert(profile);
   }

   /** The results of the three hubs for the profile, by hub id. */
   private static Map<String, CompatibilityResult> check(String profileId) throws Exception {
      // The solver answers through the future. get blocks until then and wraps a failure of the
      // whole request in an ExecutionException.
      BlockingFuture<CompatibilityResult[]> results = new BlockingFuture<>();
      solver.checkCompatibility(HUBS, new ProfileId(profileId), results);
      // toMap would throw on a duplicate hub id, so this also asserts one result per hub.
      return Arrays.stream(results.get()).collect(Collectors.toMap(r -> r.getHub().getHubId(),
            r -> r));
   }

   private static PropertyMismatchFault mismatch(CompatibilityResult result) {
      // Takes the first PropertyMismatchFault among the errors. If the result has none,
      // orElseThrow fails the calling test with NoSuchElementException.
      return Arrays.stream(result.getError()).filter(PropertyMismatchFault.class::isInstance)
            .map(PropertyMismatchFault.class::cast).findFirst().orElseThrow();
   }

   @Test
   void eachRequirementProfileGetsExactlyItsCompatibleDatastores() throws Exception {
      BlockingFuture<ProfileToDatastoreInfo[]> result = new BlockingFuture<>();
      solver.getProfileToCompatibleDatastores(HUBS, result);
      // Only this fixture's plc- profiles are compared, since other profiles may exist in the
      // service. Because the expected map is matched with assertEquals, plc-enc-no and plc-unknown
      // must not appear in the result at all.
      Map<String, Set<String>> placed = Arrays.stream(result.get())
            // plc-fast-platinum fits ds1 once its tier rule is a hint (see below)
            .filter(info -> info.getProfile().getName().startsWith("plc-")
                  && !info.getProfile().getName().equals("plc-fast-platinum"))
            .collect(Collectors.toMap(info -> info.getProfile().getName(), info -> Arrays
                  .stream(info.getDatastores()).map(PlacementHub::getHubId).collect(Collectors.toSet())));
      assertEquals(Map.of("plc-fast", Set.of("plc-ds1"),
            "plc-fast-or-enc", Set.of("plc-ds1", "plc-ds3"), "plc-gold", Set.of("plc-ds2"),
            "plc-thin", Set.of("plc-ds1", "plc-ds2")), placed);
   }

   @Test
   void vasaMismatchFaultsNameTheCapability() throws Exception {
      Map<String, CompatibilityResult> fast = check("plc-fast");
      // A null error array marks the hub as compatible.
      assertNull(fast.get("plc-ds1").getError());
      // VASA 2.0: the resource profile of ds2 holds speed "slow"
      CapabilityProfilePropertyMismatchFault slow = Arrays.stream(fast.get("plc-ds2").getError())
            .filter(CapabilityProfilePropertyMismatchFault.class::isInstance)
            .map(CapabilityProfilePropertyMismatchFault.class::cast).findFirst().orElseThrow();
      // The fault names the required capability (speed) and carries the value the resource
      // actually offers (slow).
      assertEquals("speed", slow.getCapabilityInstanceId().getId());
      assertEquals("slow", slow.getResourcePropertyInstance().getValue());
      // ds3's storage container belongs to a provider without the namespace
      assertEquals("speed", mismatch(fast.get("plc-ds3")).getCapabilityInstanceId().getId());
      // VASA 3.0: the container of ds3 offers encryption "yes" only (SMS queryMatchingContainer)
      PropertyMismatchFault encryption = mismatch(check("plc-enc-no").get("plc-ds3"));
      assertEquals(V3, encryption.getCapabilityInstanceId().getNamespace());
      assertTrue(encryption.getMessage().contains("com.plc.v3.encryption"));
   }

   @Test
   void hintCapabilityMismatchIsAWarning() throws Exception {
      // Before tier is registered as a hint, the tier mismatch on plc-ds1 is an error, and the
      // first error is exactly this fault class.
      assertEquals(CapabilityProfilePropertyMismatchFault.class,
            check("plc-fast-platinum").get("plc-ds1").getError()[0].getClass());
      // Registers a schema with one category, tier, holding the metadata for V2 tier, which the
      // cache then treats as a hint capability.
      pbm.getSpringService().getBean(PolicyDataCache.class).saveHintCapabilities(
            new CapabilityObjectSchema(null, null, null, new CapabilityObjectMetadataPerCategory[] {
                  new CapabilityObjectMetadataPerCategory("tier", new CapabilityMetadata[] {
                        new CapabilityMetadata(new CapabilityMetadata.UniqueId(V2, "tier"), null,
                              false, true, null, false, null) }) }));
      // The same mismatch now appears as a warning instead of an error. Its resource value is
      // gold, taken from plc-fast, the profile of plc-lun1.
      CompatibilityResult ds1 = check("plc-fast-platinum").get("plc-ds1");
      assertNull(ds1.getError());
      assertEquals("gold", ((CapabilityProfilePropertyMismatchFault) ds1.getWarning()[0])
            .getResourcePropertyInstance().getValue());
   }

   @Test
   void legacyAndDiskProvisioningPoliciesArePlacedByTheirProcessors() throws Exception {
      Map<String, CompatibilityResult> gold = check("plc-gold");
      assertNull(gold.get("plc-ds2").getError());
      // plc-ds1 has no storage of the 1.0 provider, so the mismatch names SystemLabel.
      assertEquals("SystemLabel", mismatch(gold.get("plc-ds1")).getCapabilityInstanceId().getId());
      // the VVol datastore carries no system label
      assertEquals("Gold", mismatch(gold.get("plc-ds3")).getRequirementPropertyInstance().getValue());

      Map<String, CompatibilityResult> thin = check("plc-thin");
      assertNull(thin.get("plc-ds1").getError());
      assertNull(thin.get("plc-ds2").getError());
      // For the VVol datastore the disk provisioning check gives a CompatibilityCheckFault instead
      // of a property mismatch.
      assertInstanceOf(CompatibilityCheckFault.class, thin.get("plc-ds3").getError()[0]);
   }

   @Test
   void namespaceUnknownToTheCacheFailsTheCheck() {
      // check rethrows the ExecutionException from the future, and the cause is the
      // InvalidArgument fault naming the unknown namespace.
      ExecutionException e = assertThrows(ExecutionException.class, () -> check("plc-unknown"));
      assertInstanceOf(InvalidArgument.class, e.getCause());
      assertTrue(e.getCause().getMessage().contains("com.plc.nowhere"));
   }
}
