package com.vmware.pbm.profile.impl;

import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.vim.binding.pbm.ServerObjectRef;

import java.util.Objects;

/**
 * An association or dissociation of a profile with an entity, told to the vendor providers after
 * a policy reconfiguration: one per policy blob (the rules one group of providers serves) of the
 * profile.
 */
public class EntityAssociationOperation {
   public enum Operation {
      ASSOCIATE, DISSOCIATE
   }

   private final Operation operation;
   private final ServerObjectRef entity;
   private final String profileId;
   private final PolicyBlob policyBlob;

   public EntityAssociationOperation(Operation operation, ServerObjectRef entity, String profileId,
         PolicyBlob policyBlob) {
      this.operation = operation;
      this.entity = entity;
      this.profileId = profileId;
      this.policyBlob = policyBlob;
   }

   public Operation getOperation() {
      return operation;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public String getProfileId() {
      return profileId;
   }

   public PolicyBlob getPolicyBlob() {
      return policyBlob;
   }

   @Override
   public int hashCode() {
      // Uses the entity's key rather than the entity, to match equals. The entity must not be
      // null.
      return Objects.hash(operation, entity.getKey(), profileId, policyBlob);
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof EntityAssociationOperation)) {
         return false;
      }
      EntityAssociationOperation other = (EntityAssociationOperation) obj;
      // The blob is compared by identity, so operations holding distinct blob objects are never
      // equal.
      return operation == other.operation && entity.getKey().equals(other.entity.getKey())
            && Objects.equals(profileId, other.profileId) && policyBlob == other.policyBlob;
   }

   @Override
   public String toString() {
      // The blob is left out, so operations that differ only in their blob print alike.
      return operation + " " + profileId + " " + entity.getKey();
   }
}
