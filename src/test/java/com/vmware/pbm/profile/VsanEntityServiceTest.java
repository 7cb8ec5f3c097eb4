/*
 * Checks that VsanEntityService applies a policy to vSAN objects by trying the hosts of each
 * object's datastore until one answers. ves-h1 is given a vsanFailure message, so any call through
 * it fails, while ves-h2 has none. Objects on ves-ds therefore succeed through ves-h2, and the
 * object on ves-ds2, whose only host is ves-h1, fails. The statuses come back in the order of the
 * specs.
 */
package com.vmware.pbm.profile;

import static com.vmware.sps.ServiceStart.insertProfile;
import static com.vmware.sps.ServiceStart.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.ServiceStart;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.vc.VcStandIn;

/**
 * vSAN objects ves-o1 and ves-o2 on ves-ds (hosts ves-h1, which fails, and ves-h2), ves-o3 on
 * ves-ds2 (ves-h1 only). The service is started as the README command starts it.
 */
class VsanEntityServiceTest {
   private static PbmLocalService pbm;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      vc.put("provider", "ves-v", Map.of("version", "3.0", "url", "https://ves-v/vasa",
            "schema.com.ves.v", "stripes"));
      // The message set here is what makes every call routed through ves-h1 fail.
      vc.put("host", "ves-h1", Map.of("vsanFailure", "ves-h1 is in maintenance mode"));
      vc.put("datastore", "ves-ds", Map.of("type", "VSAN", "hosts", "ves-h1,ves-h2"));
      vc.put("datastore", "ves-ds2", Map.of("type", "VSAN", "hosts", "ves-h1"));
      vc.put("vsanobject", "ves-o1", Map.of("datastore", "ves-ds"));
      vc.put("vsanobject", "ves-o2", Map.of("datastore", "ves-ds"));
      vc.put("vsanobject", "ves-o3", Map.of("datastore", "ves-ds2"));
      pbm = ServiceStart.start("vsanentity", "com.ves.v");
      // One rule from the VSAN namespace and one from the provider namespace com.ves.v, with
      // values 1 and 2.
      insertProfile(pbm, "ves-policy", rule("VSAN", "hostFailuresToTolerate", 1),
            rule("com.ves.v", "stripes", 2));
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      SmsLocalService.getInstance().stop();
   }

   private static AssociateAndApplyProfileSpec spec(String object) {
      DefinedProfileSpec policy = new DefinedProfileSpecImpl();
      policy.setProfileId("ves-policy");
      // Refers to the object by its vSAN object id with no server guid, and asks for ves-policy on
      // it.
      return new AssociateAndApplyProfileSpec(new ServerObjectRef(
            ServerObjectRef.ObjectType.vsanObjectId.name(), object, null), policy);
   }

   @Test
   void policyIsSetOnVsanObjectsThroughAHostThatAnswers() {
      VsanEntityService service = pbm.getSpringService().getBean(VsanEntityService.class);
      List<AssociateAndApplyPolicyStatus> statuses = service.associateAndApplyVsanEntities(
            new AssociateAndApplyProfileSpec[] { spec("ves-o1"), spec("ves-o2"), spec("ves-o3") });
      // The first two objects are on ves-ds. The expected blob holds only the com.ves.v stripes
      // rule, without the VSAN hostFailuresToTolerate rule.
      for (int i = 0; i < 2; i++) {
         assertEquals("success", statuses.get(i).getStatus());
         // ves-h1 failed, ves-h2 set it
         assertEquals("com.ves.v.stripes.stripes=2\n",
               VcStandIn.get().getObject("vsanobject", "ves-o" + (i + 1)).get("policy"));
      }
      // the only host of ves-ds2 fails
      assertEquals("failed", statuses.get(2).getStatus());
      // For the third object the failure is carried in its status as a PBMFault, and the call
      // itself does not throw.
      assertInstanceOf(PBMFault.class, statuses.get(2).getFault());
      assertTrue(statuses.get(2).getFault().getMessage().startsWith(
            "No VSAN host responded to reconfigureDomObject call"));
   }
}
