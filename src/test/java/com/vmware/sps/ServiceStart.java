package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.vp.PolicyDataCache;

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
      PbmLocalService earlier = PbmLocalService.getInstance();
      Thread main = new Thread(() -> {
         try {
            StorageMain.main(new String[0]);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      main.setDaemon(true);
      main.start();
      for (int i = 0; i < 300 && !synced(earlier, namespaces); i++) {
         Thread.sleep(100);
      }
      assertTrue(synced(earlier, namespaces));
      return PbmLocalService.getInstance();
   }

   private static boolean synced(PbmLocalService earlier, String... namespaces) {
      PbmLocalService service = PbmLocalService.getInstance();
      if (service == earlier || service.getSpringService() == null) {
         return false;
      }
      PolicyDataCache cache = service.getSpringService().getBean(PolicyDataCache.class);
      return Arrays.stream(namespaces).allMatch(ns -> cache.fetchNamespaceInfoOrNull(ns) != null);
   }
}
