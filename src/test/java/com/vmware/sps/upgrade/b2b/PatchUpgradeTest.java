/*
 * Tests the patch upgrade that steps stored service data from one patch version to a later one.
 * The first test builds an older-looking store with a running PBM service, then adds certificate
 * files and a key store in this JVM. It then runs SpsPatchRunner from source 3 to target 9 and
 * checks each version's effect both on disk and through a restarted service. Two smaller tests use
 * recording patch actions to check which versions the runner applies and in what order. The last
 * test checks the argument parser's errors and the exit code of PatchUpgradeMain.
 */
package com.vmware.sps.upgrade.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.provider.ComplianceResultProvider;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.PatchUpgradeMain;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.action.AbstractPatchAction;
import com.vmware.sps.upgrade.b2b.patch.action.PatchAction;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.sps.upgrade.fault.UpgradeParametersException;
import com.vmware.sps.upgrade.util.CommandArgsParser;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.sms.util.KeyStoreHelper;
import com.vmware.vim.sms.util.ServiceConfig;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.vc.VcStandIn;

class PatchUpgradeTest {
   /**
    * The V9 action writes this file once it replaces the certificate; the test deletes it first so
    * that finding it afterwards proves the patch wrote it.
    */
   private static final File MARKER = new File("/var/log/vmware/vmware-sps/selfSignedCertReplaced");

   @AfterAll
   static void clearProperties() {
      // Clears the store directory that the first test sets in this JVM.
      System.clearProperty("kv.store.dir");
   }

   private static PbmLocalService startService() throws Exception {
      // Has to be set before the common context is created, because that context reads pbm.config
      // to load the PBM configuration.
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      PbmLocalService pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      return pbm;
   }

   /**
    * Builds a compliant result for a VM in vc-pt against the given profile.
    */
   private static ComplianceResult result(String vm, ProfileId profile) {
      ComplianceResult result = new ComplianceResult();
      result.setEntity(new ServerObjectRef("virtualMachine", vm, "vc-pt"));
      result.setProfile(profile);
      result.setComplianceStatus(ComplianceResult.ComplianceStatus.compliant.name());
      return result;
   }

   /** Writes every entry of the store again without secondary keys, as an old version stored them. */
   private static void dropSecondaryKeys(KvProvider provider) {
      for (String key : provider.findKeys()) {
         provider.update(new VersionedObject<>(key, provider.get(key).getValue(), provider));
      }
   }

   @Test
   void patchFrom3To9AppliesVersions4To9AndTheServiceServesThePatchedData() throws Exception {
      Path dir = Files.createTempDirectory("patch");
      // Set before the service starts, so the service, the upgrade context and the restarted
      // service all share one store under the temporary directory.
      System.setProperty("kv.store.dir", dir.resolve("kv").toString());
      // The default cert directory: the patch action reads it once per process.
      File certs = new File(ServiceConfig.getCertDir());
      // The key store is deleted so the keytool run below creates a new one.
      KeyStoreHelper.getStoreFile().delete();
      VcStandIn vc = VcStandIn.get();
      // Two datastores with VMs on them, one of type VSAN and one of type VMFS; V5 later removes
      // the result of the VM on the VSAN datastore only.
      vc.set("datastore", "ds-pt-vsan", "type", "VSAN");
      vc.set("datastore", "ds-pt-vsan", "url", "ds:///vmfs/volumes/pt-vsan/");
      vc.set("vm", "vm-pt-vsan", "datastore", "ds-pt-vsan");
      vc.set("datastore", "ds-pt-vmfs", "type", "VMFS");
      vc.set("datastore", "ds-pt-vmfs", "url", "ds:///vmfs/volumes/pt-vmfs/");
      vc.set("vm", "vm-pt-vmfs", "datastore", "ds-pt-vmfs");

      // The service creates the VMC profiles; the rest is stored as an older version left it.
      PbmLocalService pbm = startService();
      // Creates the default profiles, among them the VMCREGULAR profile used below.
      pbm.createSystemProfiles();
      ApplicationContext service = pbm.getSpringService();
      PersistenceManager pm = service.getBean(PersistenceManager.class);
      ProfileId vmc = DefaultProfileEnums.VMCREGULAR.profileId();
      // Two compliant results: vm-pt-vmfs against the VMCREGULAR profile and vm-pt-vsan against
      // the VSAN default profile.
      pm.insertComplianceResults(Arrays.asList(result("vm-pt-vmfs", vmc),
            result("vm-pt-vsan", DefaultProfileEnums.VSAN.profileId())));
      pm.insert(new EntityAssociationData(
            new ServerObjectRef("virtualMachine", "vm-pt-vmfs", "vc-pt"), vmc, false));
      // The VMCREGULAR profile is cloned so that changing the id, name and constraints leaves the
      // stored profile untouched.
      CapabilityBasedProfile tagPolicy = SerializationUtils.clone(
            pm.getCapabilityBasedProfile(vmc).getValue());
      tagPolicy.setProfileId(new ProfileId("pt-vsand"));
      tagPolicy.setName("pt-vsand");
      // Replaces all constraints with one tags sub-profile whose tag capability holds the string
      // vSANDirect; V8 converts this tag policy into a capability policy.
      tagPolicy.setConstraints(new SubProfileCapabilityConstraints(new SubProfile[] {
            new SubProfile("tags", new CapabilityInstance[] { new CapabilityInstance(
                  new CapabilityMetadata.UniqueId(Namespace.TAG_NS, "vSANDirectStorage"),
                  new ConstraintInstance[] { new ConstraintInstance(new PropertyInstance[] {
                        new PropertyInstance("com.vmware.storage.tag.vSANDirectStorage.property",
                              new DiscreteSet(new Object[] { "vSANDirect" })) }) }) }) }));
      pm.insert(tagPolicy);
      // The result, profile and association stores are all rewritten without secondary keys, which
      // the later lookups by secondary key need V6 to restore.
      dropSecondaryKeys(service.getBean(ComplianceResultProvider.class));
      dropSecondaryKeys(service.getBean("capabilityBasedProfileProvider", KvProvider.class));
      dropSecondaryKeys(service.getBean("associationProvider", KvProvider.class));
      // The service stops before the patch runs, and the patch runs in a separate upgrade context.
      pbm.stop();
      certs.mkdirs();
      // Empty local key store and trust store files, whose removal V7 is checked for.
      new File(certs, "sms.keystore").createNewFile();
      new File(certs, "sms.truststore").createNewFile();
      KeyStoreHelper keyStore = new KeyStoreHelper();
      // keytool creates a PKCS12 key store with an RSA key under the self-signed key alias, signed
      // with SHA1withRSA, the algorithm that V9 replaces.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keystore", KeyStoreHelper.getStoreFile().getPath(), "-storetype",
            "PKCS12", "-storepass", KeyStoreHelper.STORE_PASSWORD, "-alias",
            keyStore.getSmsSelfSignedKeyAlias(), "-keyalg", "RSA", "-sigalg", "SHA1withRSA",
            "-dname", "CN=sms").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
      // Exit code 0 confirms the key store exists before it is loaded below.
      assertEquals(0, keytool.waitFor());
      KeyStore ks = KeyStore.getInstance("PKCS12");
      char[] password = KeyStoreHelper.STORE_PASSWORD.toCharArray();
      try (InputStream in = new FileInputStream(KeyStoreHelper.getStoreFile())) {
         ks.load(in, password);
      }
      // Adds the self-signed certificate as a trusted entry under alias "SMS" and writes the store
      // back; V9 is expected to remove this entry.
      ks.setCertificateEntry("SMS", keyStore.getSelfCertificate());
      try (OutputStream out = new FileOutputStream(KeyStoreHelper.getStoreFile())) {
         ks.store(out, password);
      }
      // The parent directory is created so that V9 can write the marker, and the marker is deleted
      // so that only the patch can make it exist again.
      Files.createDirectories(MARKER.toPath().getParent());
      MARKER.delete();

      ApplicationContext upgrade =
            CommonSpringService.createSpringAppContext("upgrade-spring-config.xml", null);
      // The parsed arguments give source 3 and target 9, so the runner applies actions 4 to 9 in
      // this JVM; the exit code is not checked, as in DataUpgradeTest.
      upgrade.getBean(SpsPatchRunner.class).patch(CommandArgsParser.processPatchUpgradeArguments(
            new String[] { "-target_version", "9", "-source_version", "3" }));

      // V7: the local SMS stores are gone; V9: "SMS" is no longer trusted, the SHA1 certificate
      // is replaced and the marker written.
      assertFalse(new File(certs, "sms.keystore").exists() || new File(certs, "sms.truststore").exists());
      try (InputStream in = new FileInputStream(KeyStoreHelper.getStoreFile())) {
         // The store is loaded again from disk to see what V9 changed in it.
         ks.load(in, password);
      }
      assertFalse(ks.containsAlias("SMS"));
      assertEquals("SHA256withRSA",
            ((X509Certificate) keyStore.getSelfCertificate()).getSigAlgName());
      // delete returns true only if the marker exists, so this checks that V9 wrote it and also
      // removes it.
      assertTrue(MARKER.delete());

      pbm = startService();
      try {
         pm = pbm.getSpringService().getBean(PersistenceManager.class);
         // V4: RAID-1 and generation 1; the result of the VMC profile is out of date. V6: it is
         // found by its secondary keys, as are the profiles and the association.
         CapabilityBasedProfile patched = pm.getCapabilityBasedProfile(vmc).getValue();
         // V4 sets the VMCREGULAR profile's generation id to 1.
         assertEquals(1, patched.getGenerationId());
         assertEquals("RAID-1 (Mirroring) - Performance",
               ((SubProfileCapabilityConstraints) patched.getConstraints()).getSubProfiles()[0]
                     .getCapability()[1].getConstraint()[0].getPropertyInstance()[0].getValue());
         List<ComplianceResult> outOfDate = pm.getComplianceResultsBySecondaryKeys("outOfDate", vmc);
         // Only the vm-pt-vmfs result is against the VMCREGULAR profile, so exactly one
         // out-of-date result is found, and it is marked as a mismatch.
         assertEquals(1, outOfDate.size());
         assertTrue(outOfDate.get(0).isMismatch());
         // Lookup by profile name relies on the secondary keys that V6 restored in the profile
         // store.
         assertNotNull(pm.getProfileByProfileName(patched.getName()));
         assertEquals(1, pm.getAssociationData(vmc, "virtualMachine").size());
         // V5: the in-sync result of the VM on vSAN is removed.
         assertEquals(Collections.singletonList("vm-pt-vmfs"), pm.getAllComplianceResultsKeys());
         // V8: the vSANDirect tag policy is a capability policy.
         SubProfile converted = ((SubProfileCapabilityConstraints) pm.getCapabilityBasedProfile(
               new ProfileId("pt-vsand")).getValue().getConstraints()).getSubProfiles()[0];
         // V8 turns the tags sub-profile into vSANDirectrules, whose first capability has
         // namespace vSANDirect and id vSANDirectType.
         assertEquals("vSANDirectrules", converted.getName());
         assertEquals(new CapabilityMetadata.UniqueId("vSANDirect", "vSANDirectType"),
               converted.getCapability()[0].getId());
      } finally {
         pbm.stop();
      }
   }

   /**
    * The action adds its version to the shared list before it throws, so a failing action is still
    * recorded and the list shows where the run stopped.
    */
   private static PatchAction action(PatchVersion version, List<PatchVersion> applied,
         boolean fails) {
      return new AbstractPatchAction(version) {
         @Override
         public void patch() throws PatchException {
            applied.add(getPatchVersion());
            if (fails) {
               throw new PatchException(new IllegalStateException("patch failed"));
            }
         }
      };
   }

   private static PatchUpgradeParameters params(PatchVersion source, PatchVersion target) {
      PatchUpgradeParameters params = new PatchUpgradeParameters();
      params.setSourceVersion(source);
      params.setTargetVersion(target);
      return params;
   }

   @Test
   void runnerAppliesVersionsAfterSourceUpToTargetInOrderAndStopsAtAFailure() throws Exception {
      List<PatchVersion> applied = new ArrayList<>();
      // Actions are passed out of order (4,1,3,2), so the expected result proves the runner sorts
      // them by version.
      SpsPatchRunner runner = new SpsPatchRunner(Arrays.asList(
            action(PatchVersion.VERSION4, applied, false), action(PatchVersion.VERSION1, applied, false),
            action(PatchVersion.VERSION3, applied, false), action(PatchVersion.VERSION2, applied, false)));
      runner.patch(params(PatchVersion.VERSION1, PatchVersion.VERSION3));
      // Source 1 to target 3 applies versions after the source up to and including the target: 2
      // then 3, not 1 or 4.
      assertEquals(Arrays.asList(PatchVersion.VERSION2, PatchVersion.VERSION3), applied);

      applied.clear();
      // Equal source and target apply nothing, and so does a source of 4 with a target of 1.
      runner.patch(params(PatchVersion.VERSION3, PatchVersion.VERSION3));
      runner.patch(params(PatchVersion.VERSION4, PatchVersion.VERSION1));
      assertEquals(Collections.emptyList(), applied);

      SpsPatchRunner failing = new SpsPatchRunner(Arrays.asList(
            action(PatchVersion.VERSION1, applied, true), action(PatchVersion.VERSION2, applied, false)));
      // The run from 0 to 2 reaches VERSION1, which throws; PatchException reaches the caller.
      assertThrows(PatchException.class,
            () -> failing.patch(params(PatchVersion.VERSION0, PatchVersion.VERSION2)));
      // Only VERSION1 is recorded, so VERSION2 never ran after the failure; the list was empty
      // before this run.
      assertEquals(Collections.singletonList(PatchVersion.VERSION1), applied);
   }

   @Test
   void outOfRangeOrMissingVersionIsRejectedAndTheProgramExitsWith1() throws Exception {
      UpgradeParametersException e = assertThrows(UpgradeParametersException.class,
            () -> CommandArgsParser.processPatchUpgradeArguments(
                  new String[] { "-source_version", "3", "-target_version", "10" }));
      // A target of 10 is rejected, and the message names the value.
      assertEquals("Provided version number is invalid : 10", e.getMessage());
      e = assertThrows(UpgradeParametersException.class,
            () -> CommandArgsParser.processPatchUpgradeArguments(
                  new String[] { "-source_version", "3" }));
      // Leaving out -target_version gives its own message naming the missing parameter.
      assertEquals("Expected upgrade parameter target_version is null", e.getMessage());

      // The same missing-target arguments passed to PatchUpgradeMain in a child JVM make it exit
      // with 1; output is discarded so the child cannot block.
      Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), PatchUpgradeMain.class.getName(),
            "-source_version", "3").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
      assertEquals(1, main.waitFor());
   }
}
