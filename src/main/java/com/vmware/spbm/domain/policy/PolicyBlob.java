package com.vmware.spbm.domain.policy;

import com.vmware.sps.vp.SchemaNamespaceInfo;

import java.util.Collections;
import java.util.Set;

/**
 * The part of a sub profile that one group of owners serves: the capabilities (see
 * ProfileProcessor.aggregateByOwnerID) with the merged schema namespace info of their owners.
 */
public class PolicyBlob {
   private final SchemaNamespaceInfo owner;
   private final Set<CapabilityInstance> capabilityInstances;

   /**
    * The set is kept as given, not copied.
    */
   public PolicyBlob(SchemaNamespaceInfo owner, Set<CapabilityInstance> capabilityInstances) {
      this.owner = owner;
      this.capabilityInstances = capabilityInstances;
   }

   public SchemaNamespaceInfo getOwner() {
      return owner;
   }

   public Set<CapabilityInstance> getCapabilityInstances() {
      // A read-only view of the set given to the constructor, so later changes to that set show
      // through it.
      return Collections.unmodifiableSet(capabilityInstances);
   }

   @Override
   public String toString() {
      return "PolicyBlob{owner=" + owner + ", capabilityInstances=" + capabilityInstances + "}";
   }
}
