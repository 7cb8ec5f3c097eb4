/*
 * Checks that StorageMain refuses to start without the common.config property, and that a PBM
 * container runs as a child of the common Spring context until stop releases join. The config
 * properties are JVM-wide, so they are cleared after each test.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.vim.storage.common.app.CommonSpringService;

class StorageMainTest {
   @AfterEach
   void clearProperties() {
      System.clearProperty("common.config");
      System.clearProperty("pbm.config");
   }

   @Test
   void startFailsWithoutCommonConfig() {
      RuntimeException e = assertThrows(RuntimeException.class, () -> StorageMain.main(new String[0]));
      assertEquals("Missing value of common.config system property.", e.getMessage());
   }

   @Test
   void pbmContainerRunsAsChildOfCommonContextUntilStopped() throws Exception {
      ApplicationContext common =
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null);
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      PbmLocalService pbm = PbmLocalService.initInstance(common);
      pbm.run();
      assertSame(common, pbm.getSpringService().getParent());
      // join blocks until the container stops, so it runs on another thread while this one calls
      // stop.
      CompletableFuture<Void> joined = CompletableFuture.runAsync(() -> {
         try {
            pbm.join();
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
      });
      pbm.stop();
      // Fails with a TimeoutException if join has not returned within 10 seconds of stop.
      joined.get(10, TimeUnit.SECONDS);
   }
}
