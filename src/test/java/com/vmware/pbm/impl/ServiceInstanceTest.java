/*
 * Checks the PBM ServiceInstance and SessionManager over the VMODL server. It covers token login
 * and logout, the retrieved service content, atom feed provider ids per feed type, and permission
 * refusals. It also covers the checks on assigning a default requirement profile to datastores.
 * VcStandIn is seeded once with users and their privileges, two providers and two VVOL datastores
 * before ServiceStart.start brings PBM up. The SMS local service is stopped along with PBM. login
 * is package-visible and is reused by PbmDebugManagerTest.
 */
package com.vmware.pbm.impl;

import static com.vmware.sps.ServiceStart.insertProfile;
import static com.vmware.sps.ServiceStart.rule;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.impl.ProfileProviderRegistryImpl;
import com.vmware.sps.ServiceStart;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotAuthenticated;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Server;
import com.vmware.vim.vmomi.server.Session;

class ServiceInstanceTest {
   /**
    * The instance uuid the service reports. Every atom feed provider id ends with it.
    */
   static final String GUID = "5711d066-a5fa-4a9b-a141-6789ff95bb2e";
   static final ManagedObjectReference SI = new ManagedObjectReference("ServiceInstance", "ServiceInstance");
   static final ManagedObjectReference SM = new ManagedObjectReference("SessionManager", "SessionManager");

   private static PbmLocalService pbm;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // Privileges are read globally from "privileges" and for one datastore from
      // "privileges.<moid>". si16admin may update VM files only on ds16-a.
      vc.set("user", "si16admin", "privileges", "StorageProfile.View");
      vc.set("user", "si16admin", "privileges.ds16-a", "Datastore.UpdateVirtualMachineFiles");
      vc.set("user", "si16none", "privileges", "System.View");
      // ds16-a lists storage id si16-sc, the id this provider's "storage.si16-sc" entry names.
      // ds16-b lists no storage ids.
      vc.put("provider", "si16-v2", Map.of("version", "2.0", "url", "https://si16-v2/vasa",
            "schema.com.si16.v2", "speed", "profile.si16-fast", "speed:fast", "storage.si16-sc", "si16-fast"));
      vc.put("provider", "si16-io", Map.of("version", "3.0", "url", "https://si16-io/vasa",
            "schema.IOFilter.si16", "si16cache@si16-vib@CACHE"));
      vc.put("datastore", "ds16-a", Map.of("type", "VVOL", "url", "ds:///vmfs/volumes/ds16-a/",
            "storageIds", "si16-sc"));
      vc.put("datastore", "ds16-b", Map.of("type", "VVOL", "url", "ds:///vmfs/volumes/ds16-b/"));
      pbm = ServiceStart.start("kv", "com.si16.v2", "si16cache");
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      SmsLocalService.getInstance().stop();
   }

   /**
    * Logs in with a SAML assertion whose NameID is the user. The session then carries that login
    * into later invokes.
    */
   static Session login(String user) throws Exception {
      Session session = new Session();
      Server.invoke(session, SM, "loginByToken", "<saml2:Assertion xmlns:saml2="
            + "'urn:oasis:names:tc:SAML:2.0:assertion'><saml2:Subject><saml2:NameID>" + user
            + "</saml2:NameID></saml2:Subject></saml2:Assertion>");
      return session;
   }

   @Test
   void loginThenRetrieveContent() throws Exception {
      // A fresh session that never logged in is refused.
      assertThrows(NotAuthenticated.class, () -> Server.invoke(new Session(), SI, "retrieveContent"));
      ServiceInstanceContent content =
            (ServiceInstanceContent) Server.invoke(login("si16admin"), SI, "retrieveContent");
      assertEquals("PBM", content.getAboutInfo().getName());
      assertEquals("2.0", content.getAboutInfo().getVersion());
      assertEquals(GUID, content.getAboutInfo().getInstanceUuid());
      assertEquals(SM, content.getSessionManager());
      assertEquals("ProfileManager", content.getProfileManager().getValue());
      assertEquals("CapabilityMetadataManager", content.getCapabilityMetadataManager().getValue());
      assertEquals("ComplianceManager", content.getComplianceManager().getValue());
      assertEquals("PlacementSolver", content.getPlacementSolver().getValue());
   }

   @Test
   void atomFeedProviderIdsPerType() throws Exception {
      Session session = login("si16admin");
      // Each feed type maps to an id segment, for example ASSOCIATION to
      // urn:com.vmware.pbm:association:<GUID>. Below, CAPABILITY_PROFILE yields no ids and an
      // unknown type yields InvalidArgument.
      String[][] expected = { { "ASSOCIATION", "association" },
            { "CAPABILITY_METADATA", "capabilityMetadata" }, { "REQUIREMENTS_PROFILE", "profile" },
            { "COMPLIANCE", "compliance" } };
      for (String[] type : expected) {
         assertArrayEquals(new String[] { "urn:com.vmware.pbm:" + type[1] + ":" + GUID },
               (String[]) Server.invoke(session, SI, "queryAtomFeedQsProviderIds", type[0]));
      }
      assertArrayEquals(new String[0],
            (String[]) Server.invoke(session, SI, "queryAtomFeedQsProviderIds", "CAPABILITY_PROFILE"));
      assertThrows(InvalidArgument.class,
            () -> Server.invoke(session, SI, "queryAtomFeedQsProviderIds", "UNKNOWN"));

      // No capability based profile provider registered: the requirements profile feeds are none.
      ServiceInstanceImpl si = (ServiceInstanceImpl) Server.getManagedObject(SI);
      ProfileProviderRegistry registry = si.getProfileProviderRegistry();
      // Swaps in an empty registry and restores the original in finally, because PBM is shared by
      // every test in the class.
      si.setProfileProviderRegistry(new ProfileProviderRegistryImpl(List.of()));
      try {
         BlockingFuture<String[]> none = new BlockingFuture<>();
         si.queryAtomFeedQsProviderIds("REQUIREMENTS_PROFILE", none);
         // The timeout makes a future that is never completed fail the test instead of hanging it.
         assertArrayEquals(new String[0], none.get(5, TimeUnit.SECONDS));
      } finally {
         si.setProfileProviderRegistry(registry);
      }
   }

   @Test
   void sessionWithoutViewIsRefusedAndLogoutPasses() throws Exception {
      Session session = login("si16none");
      // si16none lacks StorageProfile.View. Logout passes both for that session and for one that
      // never logged in.
      assertThrows(NoPermission.class, () -> Server.invoke(session, SI, "retrieveContent"));
      Server.invoke(session, SM, "logout");
      Server.invoke(new Session(), SM, "logout");
   }

   @Test
   void defaultProfileAssignmentNeedsUpdateFilesOnEachDatastore() throws Exception {
      insertProfile(pbm, "p16");
      ManagedObjectReference pm = pbm.getProfileManager()._getRef();
      Session session = login("si16admin");
      PlacementHub[] hubs = { new PlacementHub("Datastore", "ds16-a"),
            new PlacementHub("Datastore", "ds16-b") };
      NoPermission refused = assertThrows(NoPermission.class, () -> Server.invoke(session, pm,
            "assignDefaultRequirementProfile", new ProfileId("p16"), hubs));
      // The refusal names the hub that lacks the privilege, ds16-b, and the missing privilege id.
      assertEquals("ds16-b", refused.getObject().getValue());
      assertEquals("Datastore.UpdateVirtualMachineFiles", refused.getPrivilegeId());
      VcStandIn.get().set("user", "si16admin", "privileges.ds16-b", "Datastore.UpdateVirtualMachineFiles");
      // After ds16-b is granted, the same call passes, and the query maps p16 to both hubs.
      Server.invoke(session, pm, "assignDefaultRequirementProfile", new ProfileId("p16"), hubs);
      assertEquals(Map.of("p16", List.of(hubs)), pbm.getSpringService()
            .getBean(DefaultProfileService.class).queryDefaultRequirementProfiles(hubs));
      // A hub of any type other than Datastore, here a Folder, is rejected as an invalid argument.
      assertThrows(InvalidArgument.class, () -> Server.invoke(session, pm,
            "assignDefaultRequirementProfile", new ProfileId("p16"),
            new PlacementHub[] { new PlacementHub("Folder", "group-d1") }));
      // Changing the shared hubs array points the second hub at an id with no datastore, which
      // raises NonExistentHubs.
      hubs[1].setHubId("ds16-missing");
      assertThrows(NonExistentHubs.class, () -> Server.invoke(session, pm,
            "assignDefaultRequirementProfile", new ProfileId("p16"), hubs));

      // An IO filter rule is no storage rule: only the other rules must be served by ds16-a.
      CapabilityInstance ioFilter = rule("si16cache", "si16cache@si16-vib@CACHE", "on");
      insertProfile(pbm, "p16-io", ioFilter, rule("com.si16.v2", "speed", "fast"));
      // p16-tier's non-filter rule uses namespace com.si16.other, which is not in si16-v2's
      // schema, so assigning it to ds16-a is refused. p16-io's speed rule is in that schema, so
      // its assignment above passes.
      insertProfile(pbm, "p16-tier", ioFilter, rule("com.si16.other", "tier", "gold"));
      PlacementHub[] dsA = { new PlacementHub("Datastore", "ds16-a") };
      Server.invoke(session, pm, "assignDefaultRequirementProfile", new ProfileId("p16-io"), dsA);
      assertEquals(Map.of("p16-io", List.of(dsA)), pbm.getSpringService()
            .getBean(DefaultProfileService.class).queryDefaultRequirementProfiles(dsA));
      assertThrows(InvalidArgument.class, () -> Server.invoke(session, pm,
            "assignDefaultRequirementProfile", new ProfileId("p16-tier"), dsA));
   }
}
