/*
 * Checks PbmDebugManager operations invoked by name over the VMODL server as a logged-in user.
 * They cover tag and category management on datastores, thread dumps, log levels, and calls that
 * fail when host programs are absent. PBM is started once for the class, with one user holding
 * StorageProfile.View and one VMFS datastore. All tests share the single session from
 * ServiceInstanceTest.login, so state one test leaves in PBM or VcStandIn is seen by the others.
 * Results are checked by reading tag, category and datastore objects in VcStandIn.
 */
package com.vmware.pbm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.vim.binding.pbm.LoggingConfiguration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.serviceclient.qs.QsClientManager;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.server.Server;
import com.vmware.vim.vmomi.server.Session;

class PbmDebugManagerTest {
   /**
    * Every call() targets this managed object reference, through Server.invoke with the shared
    * session.
    */
   private static final ManagedObjectReference DM =
         new ManagedObjectReference("PbmDebugManager", "PbmDebugManager");

   private static PbmLocalService pbm;
   private static Session session;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      vc.set("user", "dm16admin", "privileges", "StorageProfile.View");
      vc.put("datastore", "ds16-dm", Map.of("type", "VMFS", "url", "ds:///vmfs/volumes/ds16-dm/"));
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      pbm.getSpringService().getBean(QsClientManager.class).initialize();
      session = ServiceInstanceTest.login("dm16admin");
   }

   @AfterAll
   static void stop() {
      pbm.stop();
   }

   private static Object call(String method, Object... args) throws Exception {
      return Server.invoke(session, DM, method, args);
   }

   /**
    * Returns the id of the first object of the type whose "name" equals name, or null if there is
    * none. The tests use null to check deletion.
    */
   private static String idOf(String type, String name) {
      return VcStandIn.get().getObjects(type).entrySet().stream()
            .filter(e -> name.equals(e.getValue().get("name"))).map(Map.Entry::getKey)
            .findFirst().orElse(null);
   }

   @Test
   void tagsAddAttachDetachDelete() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // Datastores are passed as urn:vmomi:Datastore:<moid>:<vc guid>.
      String ds = "urn:vmomi:Datastore:ds16-dm:" + vc.getVcGuid();
      call("addTag", "gold16", "tier16");
      String tag = idOf("tag", "gold16");
      // addTag with a category name leaves a tag whose "category" attribute holds the id of the
      // category named tier16.
      assertEquals(idOf("category", "tier16"), vc.getObject("tag", tag).get("category"));
      call("attachTagToDatastore", "gold16", "tier16", ds);
      // After attaching, the datastore's "tags" attribute holds the tag's id.
      assertEquals(tag, vc.getObject("datastore", "ds16-dm").get("tags"));
      call("detachTagFromDatastore", "gold16", "tier16", ds);
      assertEquals("", vc.getObject("datastore", "ds16-dm").get("tags"));
      // deleteTag takes an array of tag names together with one category name.
      call("deleteTag", new String[] { "gold16" }, "tier16");
      call("deleteCategory", "tier16");
      assertNull(idOf("tag", "gold16"));
      assertNull(idOf("category", "tier16"));
   }

   @Test
   void sameTagNameInTwoCategories() throws Exception {
      VcStandIn vc = VcStandIn.get();
      vc.put("datastore", "ds31-dm", Map.of("type", "VMFS", "url", "ds:///vmfs/volumes/ds31-dm/"));
      String ds = "urn:vmomi:Datastore:ds31-dm:" + vc.getVcGuid();
      // The same tag name is added under two categories. Attach and detach pick the tag by its
      // (name, category) pair.
      call("addTag", "gold31", "tier31a");
      call("addTag", "gold31", "tier31b");
      String a = idOf("category", "tier31a");
      String b = idOf("category", "tier31b");
      call("attachTagToDatastore", "gold31", "tier31a", ds);
      assertEquals(a, vc.getObject("tag", vc.getObject("datastore", "ds31-dm").get("tags")).get("category"));
      call("attachTagToDatastore", "gold31", "tier31b", ds);
      call("detachTagFromDatastore", "gold31", "tier31a", ds);
      assertEquals(b, vc.getObject("tag", vc.getObject("datastore", "ds31-dm").get("tags")).get("category"));
      call("deleteTag", new String[] { "gold31" }, "tier31b");
      // Once the tier31b tag is deleted, only the tier31a one is left, so looking it up by name
      // alone finds that one.
      assertEquals(a, vc.getObject("tag", idOf("tag", "gold31")).get("category"));
      call("deleteCategory", "tier31a");
      call("deleteCategory", "tier31b");
   }

   @Test
   void threadDump() throws Exception {
      // The dump text contains the quoted name of the main thread.
      assertTrue(((String) call("generateSPSThreadDump")).contains("\"main\""));
   }

   @Test
   void logLevels() throws Exception {
      // Module "spbm" sets the level of logger com.vmware.spbm. The last call sets INFO again,
      // since PBM and the logger are shared by the class.
      call("updateLogLevels", new LoggingConfiguration[] { new LoggingConfiguration("spbm", "TRACE") },
            null, null);
      assertEquals(Level.TRACE, LogManager.getLogger("com.vmware.spbm").getLevel());
      assertThrows(InvalidArgument.class, () -> call("updateLogLevels",
            new LoggingConfiguration[] { new LoggingConfiguration("spbm", "WARN") }, null, null));
      call("updateLogLevels", new LoggingConfiguration[] { new LoggingConfiguration("spbm", "INFO") },
            null, null);
      assertEquals(Level.INFO, LogManager.getLogger("com.vmware.spbm").getLevel());
   }

   @Test
   void hostProgramsAbsentFail() {
      // With a null argument, both calls fail with RuntimeFault. Naming a store for
      // listCertificates gives InvalidArgument instead.
      assertThrows(RuntimeFault.class, () -> call("generateKeyValueStoreDump"));
      assertThrows(RuntimeFault.class, () -> call("listCertificates", (Object) null));
      assertThrows(InvalidArgument.class,
            () -> call("listCertificates", (Object) new String[] { "MACHINE_SSL_CERT" }));
   }
}
