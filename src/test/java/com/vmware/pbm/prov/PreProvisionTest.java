/*
 * Exercises PreProvisionService and ReplicationManager against two VASA 3.0 providers in
 * VcStandIn. The fixture stores a replication component, the prv-repl requirement profile and a
 * host-local profile, and associates prv-vm1 and prv-vm2 with prv-repl. Tests build a CREATE
 * request for prv-vm1's disks with request, disk and repl. fillPolicyBlobs records a problem on
 * the request, while preProvisionValidate throws a ValidationException. All state is static, and
 * the last test sets a VC option that stays set for any test that runs after it.
 */
package com.vmware.pbm.prov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.prov.validate.impl.AutoReplicationGroupIdReconfigRule;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.ServiceStart;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.EmptyProfileSpecImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.EntityAssociations;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sms.SmsStandIn;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.vc.VcStandIn;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Server;

/**
 * Pre-provisioning and replication groups on two VASA 3.0 providers: prv-a (container prv-sca of
 * datastore prv-ds) and prv-b (container prv-scb of prv-ds2), and a VMFS datastore. prv-repl has
 * one rule set per provider, each with the replication component prv-comp. The service is started
 * as the README command starts it (StorageMain.main).
 */
class PreProvisionTest {
   private static final String A = "com.prv.a";
   private static final String B = "com.prv.b";
   /**
    * The id these tests treat as an auto replication group id; they mix it with static ids such as
    * dg1 to test the rules.
    */
   private static final String AUTO = "ffffffff-ffff-ffff-ffff-ffffffffffff";

   private static PbmLocalService pbm;
   private static PreProvisionService service;

   @BeforeAll
   static void start() throws Exception {
      VcStandIn vc = VcStandIn.get();
      // prv-vm1 sits in group fd1:dg1 of prv-a, and sourceGroup.dg1 gives the target group that
      // validation reads for dg1.
      vc.put("provider", "prv-a", Map.of("version", "3.0", "url", "https://prv-a/vasa",
            "schema." + A, "encryption", "profile.prv-a-enc", "encryption:yes",
            "storage.prv-sca", "prv-a-enc", "replicationGroup.prv-vm1", "fd1:dg1",
            "sourceGroup.dg1", "fd9:dg9"));
      vc.put("provider", "prv-b", Map.of("version", "3.0", "url", "https://prv-b/vasa",
            "schema." + B, "encryption", "profile.prv-b-enc", "encryption:yes",
            "storage.prv-scb", "prv-b-enc", "replicationGroup.prv-vm2", "fd2:dg2"));
      vc.put("datastore", "prv-ds", Map.of("type", "VVOL", "storageIds", "prv-sca"));
      vc.put("datastore", "prv-ds2", Map.of("type", "VVOL", "storageIds", "prv-scb"));
      vc.put("datastore", "prv-vmfs", Map.of("type", "VMFS", "storageIds", "prv-lun"));
      // The disk keys 2000 and 2001 match the keys that disk uses to build prv-vm1's virtual disk
      // ids.
      vc.put("vm", "prv-vm1", Map.of("datastore", "prv-ds", "disks", "2000,2001"));
      vc.put("vm", "prv-vm2", Map.of("datastore", "prv-ds2"));
      // prv-vm3 has no policy association, which makes its replication query fail.
      vc.put("vm", "prv-vm3", Map.of("datastore", "prv-ds"));
      pbm = ServiceStart.start("prov", A, B);
      service = pbm.getSpringService().getBean(PreProvisionService.class);
      PersistenceManager persistence = pbm.getSpringService().getBean(PersistenceManager.class);
      CapabilityBasedProfile component = profile("prv-comp",
            CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY, rule(A, "encryption"));
      // Marks the component as a replication service, which makes prv-repl a replication policy.
      component.setLineOfService("REPLICATION");
      persistence.insert(component);
      // profile groups these four rules two per set, giving r0 (A encryption and prv-comp) and r1
      // (B encryption and prv-comp).
      persistence.insert(profile("prv-repl", CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT,
            rule(A, "encryption"), rule(Namespace.DATA_SERVICE_NS, "prv-comp"),
            rule(B, "encryption"), rule(Namespace.DATA_SERVICE_NS, "prv-comp")));
      persistence.insert(profile("prv-hostlocal",
            CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT,
            ServiceStart.rule("VSAN", "locality", "HostLocal")));
      for (String vm : new String[] { "prv-vm1", "prv-vm2" }) {
         persistence.insert(new EntityAssociationData(vmRef(vm), new ProfileId("prv-repl"), false));
      }
   }

   @AfterAll
   static void stop() {
      pbm.stop();
      SmsLocalService.getInstance().stop();
   }

   private static CapabilityInstance rule(String namespace, String id) {
      return ServiceStart.rule(namespace, id, "yes");
   }

   /** Two rules a rule set. */
   private static CapabilityBasedProfile profile(String id,
         CapabilityBasedProfile.ProfileCategoryEnum category, CapabilityInstance... rules) {
      // Number of sets is the rule count divided by two, rounded up. For example, 4 rules give 2
      // sets, 3 rules also give 2, and 1 rule gives 1.
      SubProfile[] ruleSets = new SubProfile[rules.length / 2 + rules.length % 2];
      for (int i = 0; i < ruleSets.length; i++) {
         ruleSets[i] = new SubProfile("r" + i,
               Arrays.copyOfRange(rules, 2 * i, Math.min(2 * i + 2, rules.length)));
      }
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(new ProfileId(id));
      profile.setName(id);
      profile.setProfileCategory(category.name());
      profile.setResourceType(new ResourceType("STORAGE"));
      profile.setConstraints(new SubProfileCapabilityConstraints(ruleSets));
      return profile;
   }

   private static ServerObjectRef vmRef(String vm) {
      return new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.name(), vm,
            VcStandIn.get().getVcGuid());
   }

   private static PolicyAssociation disk(String key, ProfileSpec spec, String datastore) {
      // Disk ids take the form prv-vm1:key. A null datastore leaves the hub null, which is the
      // input of requestWithoutHubCarriesInvalidArgument.
      return new PolicyAssociation(new ServerObjectRef(
            ServerObjectRef.ObjectType.virtualDiskId.name(), "prv-vm1:" + key,
            VcStandIn.get().getVcGuid()), spec, false,
            datastore == null ? null : new PlacementHub("Datastore", datastore), null);
   }

   /** The prv-repl spec in the replication group "<faultDomain>:<deviceGroup>". */
   private static DefinedProfileSpec repl(String group) {
      DefinedProfileSpec spec = new DefinedProfileSpecImpl();
      spec.setProfileId("prv-repl");
      // With a null group the spec carries no replication spec, so fillPolicyBlobs tests it
      // without any replication group.
      if (group != null) {
         spec.setReplicationSpec(new com.vmware.vim.binding.impl.vim.vm.replication
               .ReplicationSpecImpl(SmsStandIn.replicationGroupId(group)));
      }
      return spec;
   }

   private static EntityAssociations request(PolicyAssociation... associations) {
      // Every request is a CREATE for prv-vm1 and its disks, and holds no fault to begin with.
      return new EntityAssociations(EntityAssociations.Operation.CREATE.name(),
            new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachineAndDisks.name(),
                  "prv-vm1", VcStandIn.get().getVcGuid()), "prv-vm1", associations, null);
   }

   private static void validate(String group1, String group2) throws Exception {
      service.preProvisionValidate(request(disk("2000", repl(group1), "prv-ds"),
            disk("2001", repl(group2), "prv-ds")));
   }

   @Test
   void fillPolicyBlobsGivesOneBlobPerDiskAndTheEmptySpecOffObjectStorage() {
      EntityAssociations vm = request(disk("2000", repl(null), "prv-ds"),
            disk("2001", repl(null), "prv-ds"));
      service.fillPolicyBlobs(vm);
      assertNull(vm.getFault());
      for (PolicyAssociation disk : vm.getPolicyAssociations()) {
         // The blob lists the encryption rule of both providers and no entry for the prv-comp
         // component rule.
         assertEquals(A + ".encryption.encryption=yes\n" + B + ".encryption.encryption=yes\n",
               ((DefinedProfileSpec) disk.getPolicySpec()).getProfileData().getObjectData());
      }

      EntityAssociations legacy = request(disk("2000", new EmptyProfileSpecImpl(), "prv-vmfs"));
      service.fillPolicyBlobs(legacy);
      // On the VMFS datastore the empty spec is left in place and the association is flagged as
      // using the default policy.
      assertInstanceOf(EmptyProfileSpec.class, legacy.getPolicyAssociations()[0].getPolicySpec());
      assertTrue(legacy.getPolicyAssociations()[0].isDefaultPolicy());
   }

   @Test
   void requestWithoutHubCarriesInvalidArgument() {
      EntityAssociations vm = request(disk("2000", repl(null), null));
      service.fillPolicyBlobs(vm);
      // A disk with no hub does not throw; the InvalidArgument is set as the request's fault.
      assertInstanceOf(InvalidArgument.class, vm.getFault());
   }

   @Test
   void disksOfAVmMustShareTheirReplicationGroup() throws Exception {
      ValidationException e = assertThrows(ValidationException.class,
            () -> validate("fd1:dg1", "fd1:dg2"));
      assertEquals("All vmdks of a VM should have the same replication group", e.getMessage());
      // the same group passes, its target fault domain read from SMS (sourceGroup.dg1)
      validate("fd1:dg1", "fd1:dg1");
   }

   @Test
   void autoReplicationGroupIdsAreNotMixedWithStaticOnes() throws Exception {
      ValidationException e = assertThrows(ValidationException.class,
            () -> validate("fd1:" + AUTO, "fd1:dg1"));
      assertEquals("Virtual machine configured with both auto and static replication group id",
            e.getMessage());
      // auto ids only: SMS is not asked for their target groups
      validate("fd1:" + AUTO, "fd1:" + AUTO);

      // the reconfigure rule refuses a static id listed before an auto one as well
      EntityAssociations vm = request(disk("2000", repl("fd1:dg1"), "prv-ds"),
            disk("2001", repl("fd1:" + AUTO), "prv-ds"));
      // The rule checks reconfigure requests, so the operation field is switched from CREATE to
      // RECONFIGURE.
      vm.operation = EntityAssociations.Operation.RECONFIGURE.name();
      ValidationContext context = new ValidationContext();
      context.setEntityAssociations(vm);
      // Makes a replication rule set applicable for prv-repl on prv-ds, which the rule needs
      // before it checks the disks' group ids.
      context.addApplicableReplicationSubProfile("prv-repl#prv-ds",
            new com.vmware.spbm.domain.policy.SubProfile.Builder("r1", null).build());
      assertThrows(ValidationException.class,
            () -> new AutoReplicationGroupIdReconfigRule().validate(context));
   }

   @Test
   void replicationGroupsComeFromTheProviderOfEachVm() throws Exception {
      ReplicationManager manager = pbm.getSpringService().getBean(ReplicationManager.class);
      // The bean is the same object the vmomi server returns for its managed object reference.
      assertSame(manager, Server.getManagedObject(manager._getRef()));
      BlockingFuture<QueryReplicationGroupResult[]> future = new BlockingFuture<>();
      manager.queryReplicationGroups(new ServerObjectRef[] { vmRef("prv-vm1"), vmRef("prv-vm2"),
            vmRef("prv-vm3") }, future);
      // Results are keyed by VM name, and each VM yields one result; toMap would throw on a
      // repeated key.
      Map<String, QueryReplicationGroupResult> results = Arrays.stream(future.get())
            .collect(Collectors.toMap(r -> r.getObject().getKey(), Function.identity()));
      // prv-vm1's group comes from prv-a (fd1:dg1) and prv-vm2's from prv-b (fd2:dg2), each from
      // the provider behind its datastore.
      assertEquals("dg1", results.get("prv-vm1").getReplicationGroupId().getDeviceGroupId().getId());
      assertEquals("fd2", results.get("prv-vm2").getReplicationGroupId().getFaultDomainId().getId());
      // no policy associated: the task gives the entity a PBMFault
      assertNull(results.get("prv-vm3").getReplicationGroupId());
      assertNotNull(results.get("prv-vm3").getFault());
      assertInstanceOf(PBMFault.class, results.get("prv-vm3").getFault());
   }

   @Test
   void hostLocalPolicyNeedsHostAffinityEnabledInVc() throws Exception {
      DefinedProfileSpec hostLocal = new DefinedProfileSpecImpl();
      hostLocal.setProfileId("prv-hostlocal");
      EntityAssociations vm = request(disk("2000", hostLocal, "prv-ds"));
      ValidationException e = assertThrows(ValidationException.class,
            () -> service.preProvisionValidate(vm));
      assertEquals("Provisioning a entity with a vSAN HostLocal policy is not supported",
            e.getMessage());
      // With host affinity enabled in VC the same request passes validation; the option stays set
      // for the rest of the class.
      VcStandIn.get().set("option", "config", "vpxd.vsan.hostaffinity.enable", "true");
      service.preProvisionValidate(vm);
   }
}
