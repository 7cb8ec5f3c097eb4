package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The policy requested for one entity on the hub it is provisioned to: the spec (filled with its
 * policy blob before provisioning), whether it is the datastore's default policy and the disk
 * provisioning type the policy asks for.
 */
public class PolicyAssociation extends DataObject {
   private static final long serialVersionUID = 1L;

   private ServerObjectRef entity;
   /**
    * Replaced through setPolicySpec once the policy blob is known, so it may lack the blob until
    * provisioning.
    */
   private ProfileSpec policySpec;
   /**
    * A primitive, so it reads false unless set.
    */
   private boolean defaultPolicy;
   /**
    * Fixed at construction: it has no setter, unlike the spec, the default flag and the
    * provisioning type.
    */
   private PlacementHub hub;
   /**
    * Free text; nothing here checks it.
    */
   private String provisioningType;

   public PolicyAssociation() {
   }

   public PolicyAssociation(ServerObjectRef entity, ProfileSpec policySpec, boolean defaultPolicy,
         PlacementHub hub, String provisioningType) {
      this.entity = entity;
      this.policySpec = policySpec;
      this.defaultPolicy = defaultPolicy;
      this.hub = hub;
      this.provisioningType = provisioningType;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public ProfileSpec getPolicySpec() {
      return policySpec;
   }

   public void setPolicySpec(ProfileSpec policySpec) {
      this.policySpec = policySpec;
   }

   public boolean isDefaultPolicy() {
      return defaultPolicy;
   }

   public void setDefaultPolicy(boolean defaultPolicy) {
      this.defaultPolicy = defaultPolicy;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public String getProvisioningType() {
      return provisioningType;
   }

   public void setProvisioningType(String provisioningType) {
      this.provisioningType = provisioningType;
   }
}
