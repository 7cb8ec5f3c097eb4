/*
 * Checks profile bootstrap and default-profile assignment. Each test starts the service on a
 * temporary key-value directory; start also creates the sample policy components and the system
 * profiles. query and retrieve go through ProfileManager's asynchronous API, while stored reads
 * directly from PersistenceManager. The first test starts twice on one directory to show that a
 * deleted system profile is created again while a deleted component is not. The last test drives
 * DefaultProfileService over datastores placed in VcStandIn once before all tests.
 */
package com.vmware.pbm.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.constants.SamplePolicyComponentEnums;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.fault.LegacyHubsNotSupported;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

class ProfilesTest {
   private static final ResourceType STORAGE = new ResourceType("STORAGE");

   private PbmLocalService pbm;
   private ProfileManager profileManager;
   private PersistenceManager persistenceManager;

   @BeforeAll
   static void inventory() {
      VcStandIn vc = VcStandIn.get();
      // ds-vsan is a VSAN datastore with a storage id. ds-vmfs is VMFS and gets no storage ids; it
      // is the hub that must raise LegacyHubsNotSupported.
      vc.set("datastore", "ds-vsan", "type", "VSAN");
      vc.set("datastore", "ds-vsan", "storageIds", "vsan:52a1");
      vc.set("datastore", "ds-vmfs", "type", "VMFS");
   }

   private void start(String kvDir) throws Exception {
      // Both properties must be set before createSpringAppContext, so that the new context and the
      // service it starts open this directory.
      System.setProperty("kv.store.dir", kvDir);
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      // Both creation steps run on every start, including the second start on an existing
      // directory, where they find records already present.
      pbm.createSamplePolicyComponents();
      pbm.createSystemProfiles();
      profileManager = pbm.getProfileManager();
      persistenceManager = pbm.getSpringService().getBean(PersistenceManager.class);
   }

   @AfterEach
   void stop() {
      pbm.stop();
   }

   private Set<String> query(String category) throws Exception {
      BlockingFuture<ProfileId[]> ids = new BlockingFuture<>();
      profileManager.queryProfile(STORAGE, category, ids);
      // Ids are turned into unique-id strings so the result can be compared with sets built from
      // the enums.
      return Arrays.stream(ids.get()).map(ProfileId::getUniqueId).collect(Collectors.toSet());
   }

   private Profile retrieve(ProfileId id) throws Exception {
      BlockingFuture<Profile[]> profiles = new BlockingFuture<>();
      profileManager.retrieveContent(new ProfileId[] { id }, profiles);
      // Exactly one id is requested, so the answer is the first element.
      return profiles.get()[0];
   }

   private CapabilityBasedProfile stored(DefaultProfileEnums profile) {
      // Callers pass only profiles created at start; for an id that is not stored, getValue would
      // be called on null.
      return persistenceManager.getCapabilityBasedProfile(profile.profileId()).getValue();
   }

   @Test
   void systemProfilesAndComponentsAreCreatedOnce() throws Exception {
      String kvDir = Files.createTempDirectory("kv").toString();
      start(kvDir);
      // Every DefaultProfileEnums constant except NONE is expected as a REQUIREMENT profile.
      Set<String> systemIds = EnumSet.complementOf(EnumSet.of(DefaultProfileEnums.NONE)).stream()
            .map(p -> p.profileId().getUniqueId()).collect(Collectors.toSet());
      assertEquals(systemIds, query("REQUIREMENT"));
      assertEquals(Arrays.stream(SamplePolicyComponentEnums.values())
            .map(p -> p.profileId().getUniqueId()).collect(Collectors.toSet()),
            query("DATA_SERVICE_POLICY"));

      CapabilityBasedProfile vsan =
            (CapabilityBasedProfile) retrieve(DefaultProfileEnums.VSAN.profileId());
      assertEquals("vSAN Default Storage Policy", vsan.getName());
      assertEquals("hostFailuresToTolerate", ((SubProfileCapabilityConstraints) vsan
            .getConstraints()).getSubProfiles()[0].getCapability()[0].getId().getId());

      // A second start creates no component again, but a missing system profile is created.
      persistenceManager.delete(persistenceManager.getCapabilityBasedProfile(
            SamplePolicyComponentEnums.SIOCLPC.profileId()));
      persistenceManager.delete(persistenceManager.getCapabilityBasedProfile(
            DefaultProfileEnums.VSAN.profileId()));
      // The second start reuses kvDir, so everything except the two deleted records is still
      // there.
      stop();
      start(kvDir);
      assertEquals(systemIds, query("REQUIREMENT"));
      // The deleted SIOCLPC component stays missing after the restart, so the count is one less
      // than the number of enum constants. For example, with five components, four are found.
      assertEquals(SamplePolicyComponentEnums.values().length - 1,
            query("DATA_SERVICE_POLICY").size());
   }

   @Test
   void unknownProfileOrCategoryIsInvalidArgument() throws Exception {
      start(Files.createTempDirectory("kv").toString());
      ExecutionException e = assertThrows(ExecutionException.class,
            () -> retrieve(new ProfileId("no-such-profile")));
      assertInstanceOf(InvalidArgument.class, e.getCause());
      e = assertThrows(ExecutionException.class, () -> query("NO_SUCH_CATEGORY"));
      assertInstanceOf(InvalidArgument.class, e.getCause());
   }

   @Test
   void defaultProfileOfDatastoreIsReplacedWhenReassigned() throws Exception {
      start(Files.createTempDirectory("kv").toString());
      DefaultProfileService service = pbm.getSpringService().getBean(DefaultProfileService.class);
      PlacementHub[] vsanHub = { new PlacementHub("Datastore", "ds-vsan") };
      // Before any assignment, the default of the vSAN datastore is the VSAN system profile.
      assertEquals(DefaultProfileEnums.VSAN.profileId().getUniqueId(), defaultOf(service, vsanHub));

      // Assigning VMCREGULAR replaces the default rather than adding a second one, and
      // getAssignedHubs then lists exactly this hub.
      service.assignDefaultRequirementProfile(stored(DefaultProfileEnums.VMCREGULAR), vsanHub);
      assertEquals(DefaultProfileEnums.VMCREGULAR.profileId().getUniqueId(),
            defaultOf(service, vsanHub));
      assertEquals(Arrays.asList(vsanHub),
            Arrays.asList(service.getAssignedHubs(DefaultProfileEnums.VMCREGULAR.profileId())));
      // Assigning VSAN again restores the original default.
      service.assignDefaultRequirementProfile(stored(DefaultProfileEnums.VSAN), vsanHub);
      assertEquals(DefaultProfileEnums.VSAN.profileId().getUniqueId(), defaultOf(service, vsanHub));

      // The remaining four calls each fail on a different input: a host hub, an unknown datastore,
      // a VMFS datastore, and a profile (PMEM) that cannot be assigned to the vSAN hub.
      assertThrows(InvalidArgument.class, () -> service.queryDefaultRequirementProfiles(
            new PlacementHub[] { new PlacementHub("HostSystem", "host-1") }));
      assertThrows(NonExistentHubs.class, () -> service.queryDefaultRequirementProfiles(
            new PlacementHub[] { new PlacementHub("Datastore", "ds-gone") }));
      assertThrows(LegacyHubsNotSupported.class, () -> service.assignDefaultRequirementProfile(
            stored(DefaultProfileEnums.VSAN),
            new PlacementHub[] { new PlacementHub("Datastore", "ds-vmfs") }));
      assertThrows(InvalidArgument.class, () -> service.assignDefaultRequirementProfile(
            stored(DefaultProfileEnums.PMEM), vsanHub));
   }

   private static String defaultOf(DefaultProfileService service, PlacementHub[] hubs)
         throws Exception {
      Map<String, List<PlacementHub>> defaults = service.queryDefaultRequirementProfiles(hubs);
      // The map is keyed by profile id. A single entry means every given hub shares one default,
      // and its key is returned.
      assertEquals(1, defaults.size());
      return defaults.keySet().iterator().next();
   }
}
