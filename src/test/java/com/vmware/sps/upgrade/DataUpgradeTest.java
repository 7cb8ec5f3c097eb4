/*
 * Runs the data upgrade as a separate JVM against a temporary key-value store and inventory file,
 * then opens the upgraded store in this JVM to check it. prepare writes the inventory and the
 * old-format FCD associations, and each test then calls upgrade with its own arguments and checks
 * the exit code. The first test also stores data through the upgrade Spring context before the
 * run, then checks that context's provider store and a PBM service started afterwards on the same
 * store. The second test feeds the tool bad or failing inputs and checks the exit code that each
 * one gives.
 */
package com.vmware.sps.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.UpgradeMain;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.sms.extension.CertTool;
import com.vmware.vim.sms.kvstore.KvStorePersistenceManager;
import com.vmware.vim.sms.kvstore.data.KvVendorProviderInfo;
import com.vmware.vim.sms.util.KeyStoreHelper;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

class DataUpgradeTest {
   /**
    * Import directory passed as -import_dir; the first test's comments list the data read from it.
    */
   private static final String IMPORT_DIR = "src/test/resources/upgrade-import";
   private static final ProfileId PROFILE = new ProfileId("du-iof");
   private static final ServerObjectRef VM = new ServerObjectRef("virtualMachine", "vm-du", "vc-du");
   /**
    * A disk of vm-du, keyed by VM id and disk key 2000; the inventory maps this disk to fcd-du.
    */
   private static final ServerObjectRef DISK = new ServerObjectRef("virtualDiskId", "vm-du:2000", "vc-du");
   private static final ServerObjectRef FCD = new ServerObjectRef("virtualDiskUUID", "fcd-du", "vc-du");
   /**
    * An FCD on ds-du that no VM disk points to.
    */
   private static final ServerObjectRef SOLO = new ServerObjectRef("virtualDiskUUID", "fcd-solo", "vc-du");

   @AfterAll
   static void clearProperties() {
      // prepare sets this property in this JVM, so it is cleared to keep it from reaching later
      // test classes.
      System.clearProperty("kv.store.dir");
   }

   /** A directory with the inventory and, stored as 6.0/6.5 left them, the FCD associations. */
   private static Path prepare(String datastoreAttribute) throws Exception {
      Path dir = Files.createTempDirectory("upgrade");
      // The caller's datastoreAttribute becomes one more datastore.ds-du line, so each test can
      // give the same datastore a different extra key, such as name=du or fcdListingFault=... .
      Files.write(dir.resolve("inventory.properties"), Arrays.asList("vc.guid=vc-du",
            "datastore.ds-du.type=VMFS", "datastore.ds-du.url=ds:///vmfs/volumes/du/",
            "datastore.ds-du." + datastoreAttribute, "fcd.fcd-du.datastore=ds-du",
            "fcd.fcd-solo.datastore=ds-du",
            "vm.vm-du.datastore=ds-du", "vm.vm-du.disks=2000", "vm.vm-du.disk.2000.fcd=fcd-du"));
      // Set before the BasicKvProvider below is built, so the old FCD associations are written
      // under dir/kv, the same store that upgrade passes to the child JVM.
      System.setProperty("kv.store.dir", dir.resolve("kv").toString());
      KvProvider fcdAssociations = new BasicKvProvider("spbmFcdProfileAssociationProvider");
      // Both FCDs get the same profile: fcd-du backs disk 2000 of vm-du, fcd-solo backs no disk,
      // which later decides the default-policy flag.
      for (String fcd : Arrays.asList("fcd-du", "fcd-solo")) {
         fcdAssociations.insert(new VersionedObject<>(fcd, new FcdProfileAssociation(fcd, PROFILE),
               fcdAssociations));
      }
      return dir;
   }

   private static int upgrade(Path dir, String... args) throws Exception {
      // Starts UpgradeMain with this JVM's Java and class path, passing the store directory and
      // inventory file as system properties before the class name, so the child reads the data
      // prepare wrote.
      List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dkv.store.dir=" + dir.resolve("kv"),
            "-Dvc.inventory=" + dir.resolve("inventory.properties"), UpgradeMain.class.getName()));
      command.addAll(Arrays.asList(args));
      // Output is merged and discarded so the child cannot block on a full pipe; waitFor returns
      // the child's exit code, which the tests assert.
      return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(Redirect.DISCARD).start().waitFor();
   }

   @Test
   void upgradeFrom60UpgradesTheStoredDataAndTheServiceServesIt() throws Exception {
      Path dir = prepare("name=du");
      ApplicationContext upgrade =
            CommonSpringService.createSpringAppContext("upgrade-spring-config.xml", null);
      // The IO filter profile, its VM association and rollup, the providers and the datastore
      // compute compliance id come from the import directory.
      PersistenceManager pm = upgrade.getBean(PersistenceManager.class);
      // Stores the disk association keyed by the VM disk reference, which the upgrade is expected
      // to move to the FCD key.
      pm.insert(new EntityAssociationData(DISK, PROFILE, true));
      // The SMS key store of the default cert directory, which the patch actions need.
      KeyStoreHelper.getStoreFile().getParentFile().mkdirs();
      // The old store file is deleted first so that generateSmsSelfSignedCert writes a new key
      // store.
      KeyStoreHelper.getStoreFile().delete();
      new CertTool().generateSmsSelfSignedCert();

      // Exit code 0 means the upgrade finished with source version 6.0.0.
      assertEquals(0, upgrade(dir, "-import_dir", IMPORT_DIR, "-source_vc_version", "6.0.0"));

      // The host-based vSAN provider is gone, the other is categorised.
      Map<String, KvVendorProviderInfo> providers =
            upgrade.getBean(KvStorePersistenceManager.class).getAllVpInfos();
      assertEquals(Arrays.asList("du-array"), new ArrayList<>(providers.keySet()));
      assertEquals("external", providers.get("du-array").getVasaProviderInfo().getCategory());
      // All old-format FCD associations have been moved out of their own store, which is now
      // empty.
      assertTrue(new BasicKvProvider("spbmFcdProfileAssociationProvider").findKeys().isEmpty());

      // Must be set before the common context is created, as in PatchUpgradeTest.startService.
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      PbmLocalService pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      try {
         // The imported profile is stored, the vib id gone from its IO filter capability, whose
         // namespace is the filter; its imported association is stored.
         BlockingFuture<Profile[]> profiles = new BlockingFuture<>();
         pbm.getProfileManager().retrieveContent(new ProfileId[] { PROFILE }, profiles);
         assertEquals(new UniqueId("vmwarecache", "vmwarecache@CACHE"),
               ((SubProfileCapabilityConstraints) ((CapabilityBasedProfile) profiles.get()[0])
                     .getConstraints()).getSubProfiles()[0].getCapability()[0].getId());
         pm = pbm.getSpringService().getBean(PersistenceManager.class);
         assertEquals(PROFILE, pm.getAssociationData(VM).getValue().getProfileId());
         // The mismatched rollup became an out-of-date compliance result, found by its keys.
         assertTrue(pm.getAllRollupComplianceResults().isEmpty());
         assertEquals(VM, pm.getComplianceResultsBySecondaryKeys("outOfDate", PROFILE).get(0)
               .getEntity());
         // The datastore's compute compliance is pending, by moId.
         assertNotNull(pm.getDatastoreComputeCompliance("ds-du"));
         // The 6.5 FCD association is in the new model, with the disk's default policy flag.
         assertNull(pm.getAssociationData(DISK));
         EntityAssociationData fcd = pm.getAssociationData(FCD).getValue();
         assertEquals(PROFILE, fcd.getProfileId());
         // fcd-du gets the default-policy flag because the inventory links it to disk 2000 of
         // vm-du.
         assertTrue(fcd.isDefaulPolicy());
         // A stand-alone FCD keeps its policy, without the default flag.
         EntityAssociationData solo = pm.getAssociationData(SOLO).getValue();
         assertEquals(PROFILE, solo.getProfileId());
         assertFalse(solo.isDefaulPolicy());
         // The FCD's datastore URL comes from the inventory's ds-du url line.
         assertEquals("ds:///vmfs/volumes/du/",
               pbm.getSpringService().getBean(FcdManager.class).get("fcd-du").getDatastoreUrl());
      } finally {
         // Stopping in finally keeps a failed assertion from leaving the service running.
         pbm.stop();
      }
   }

   @Test
   void exitCodesTellParameterSourceAndDestinationFailures() throws Exception {
      // Uses the same inventory as the first test, except that ds-du carries an fcdListingFault
      // key in place of name=du.
      Path dir = prepare("fcdListingFault=datastore unreachable");
      // Without -import_dir the run exits with 3.
      assertEquals(3, upgrade(dir, "-source_vc_version", "6.0"));
      // With an import directory but source version 7.0, the run exits with 1.
      assertEquals(1, upgrade(dir, "-import_dir", IMPORT_DIR, "-source_vc_version", "7.0"));
      // With source version 6.5 and the fcdListingFault datastore, the run exits with 2.
      assertEquals(2, upgrade(dir, "-import_dir", IMPORT_DIR, "-source_vc_version", "6.5"));
   }
}
