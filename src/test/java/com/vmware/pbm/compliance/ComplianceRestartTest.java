/*
 * Runs the service twice on one KV directory. The first run creates the system profiles,
 * associates a VM with the default VSAN profile and records a pending computation for its
 * datastore, then stops before any background threads are started. The second run starts the
 * background threads and polls until the pending record is gone and a result for the VM is stored.
 */
package com.vmware.pbm.compliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.vc.VcStandIn;

/**
 * A datastore computation left pending in the KV store is run at the next start (the VM of the
 * VMFS datastore gets a result, the pending record is removed).
 */
class ComplianceRestartTest {

   private static PbmLocalService start() throws Exception {
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      PbmLocalService pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      return pbm;
   }

   @Test
   void pendingDatastoreComputationRunsAgainAtTheNextStart() throws Exception {
      // The datastore and the VM are put into VcStandIn before either start, so both runs see the
      // same inventory.
      VcStandIn.get().put("datastore", "crs-ds", Map.of("type", "VMFS", "url", "ds:///crs-ds/"));
      VcStandIn.get().put("vm", "crs-vm", Map.of("datastore", "crs-ds"));
      ServerObjectRef vm = new ServerObjectRef("virtualMachine", "crs-vm", null);
      // One temporary directory for both runs; the second start reads the association and the
      // pending record that the first run wrote.
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      PbmLocalService pbm = start();
      pbm.createSystemProfiles();
      PersistenceManager pm = pbm.getSpringService().getBean(PersistenceManager.class);
      pm.insert(new EntityAssociationData(vm, DefaultProfileEnums.VSAN.profileId(), false));
      pm.insert(new DatastoreComputeComplianceData("crs-ds"));
      pbm.stop();

      // start does not change kv.store.dir, so the restarted service reopens the same directory.
      pbm = start();
      try {
         pbm.startBackgroundThreads();
         ComplianceStore store = pbm.getSpringService().getBean(ComplianceStore.class);
         PersistenceManager restarted = pbm.getSpringService().getBean(PersistenceManager.class);
         // Polls up to 100 times at 100 ms, about ten seconds, for the pending record to be
         // consumed; the assertion after the loop fails if it is still there.
         for (int i = 0; i < 100 && restarted.getDatastoreComputeCompliance("crs-ds") != null; i++) {
            Thread.sleep(100);
         }
         assertNull(restarted.getDatastoreComputeCompliance("crs-ds"));
         // Same bound for the result; exactly one result is expected, for the one associated VM.
         for (int i = 0; i < 100 && store.getComplianceResult(List.of(vm)).isEmpty(); i++) {
            Thread.sleep(100);
         }
         assertEquals(1, store.getComplianceResult(List.of(vm)).size());
      } finally {
         pbm.stop();
      }
   }
}
