/*
 * Starts the service in-process for integration tests and seeds it with storage profiles. start
 * points the KV store at a fresh temporary directory, sets the config properties and launches
 * StorageMain on a daemon thread. It then polls until a new PbmLocalService exists whose
 * PolicyDataCache knows every given namespace, and returns that instance. rule and insertProfile
 * build vmodl capability rules and persist a profile through the instance's PersistenceManager.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;

/**
 * Starts the service as its start command does (StorageMain.main, on a thread of its own) on a new
 * KV directory, and waits until the providers of the namespaces are synced.
 */
public final class ServiceStart {
   private ServiceStart() {
   }

   public static PbmLocalService start(String kvDirPrefix, String... namespaces) throws Exception {
      System.setProperty("kv.store.dir", Files.createTempDirectory(kvDirPrefix).toString());
      System.setProperty("common.config", "common-spring-config.xml");
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      // The instance from any earlier start is remembered so that synced can tell it apart from
      // the one this start creates.
      PbmLocalService earlier = PbmLocalService.getInstance();
      Thread main = new Thread(() -> {
         try {
            StorageMain.main(new String[0]);
         } catch (Exception e) {
            // This exception is thrown on the service thread and never reaches the caller. start
            // then sees no new instance, waits out the loop and fails its assertion.
            throw new IllegalStateException(e);
         }
      });
      // Daemon, so this thread does not keep the JVM alive after the tests end.
      main.setDaemon(true);
      main.start();
      // At most 300 polls 100 ms apart, about 30 seconds.
      for (int i = 0; i < 300 && !synced(earlier, namespaces); i++) {
         Thread.sleep(100);
      }
      assertTrue(synced(earlier, namespaces));
      return PbmLocalService.getInstance();
   }

   /** A rule asking the capability's property of the same id for the value. */
   public static CapabilityInstance rule(String namespace, String id, Object value) {
      // One constraint holding one property, whose id equals the capability id.
      return new CapabilityInstance(new CapabilityMetadata.UniqueId(namespace, id),
            new ConstraintInstance[] { new ConstraintInstance(
                  new PropertyInstance[] { new PropertyInstance(id, value) }) });
   }

   /** Stores a storage requirement profile of one rule set "r1"; no constraints without rules. */
   public static void insertProfile(PbmLocalService pbm, String id, CapabilityInstance... rules) {
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(new ProfileId(id));
      profile.setName(id);
      profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
      profile.setResourceType(new ResourceType("STORAGE"));
      // With no rules, the profile is stored without constraints.
      if (rules.length > 0) {
         profile.setConstraints(new SubProfileCapabilityConstraints(
               new SubProfile[] { new SubProfile("r1", rules) }));
      }
      pbm.getSpringService().getBean(PersistenceManager.class).insert(profile);
   }

   private static boolean synced(PbmLocalService earlier, String... namespaces) {
      PbmLocalService service = PbmLocalService.getInstance();
      // Not started yet while getInstance still returns the earlier instance or the new one has no
      // Spring service.
      if (service == earlier || service.getSpringService() == null) {
         return false;
      }
      PolicyDataCache cache = service.getSpringService().getBean(PolicyDataCache.class);
      // With no namespaces given, allMatch is true, so start then waits only for the new instance.
      return Arrays.stream(namespaces).allMatch(ns -> cache.fetchNamespaceInfoOrNull(ns) != null);
   }
}
