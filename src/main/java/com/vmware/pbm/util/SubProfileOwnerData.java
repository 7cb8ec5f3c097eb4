package com.vmware.pbm.util;

/**
 * The owner of a sub profile's rules: the provider serving them and the policy namespace (the
 * datastore category); either may be null.
 */
public class SubProfileOwnerData {
   private final String providerId;
   private final String policyNamespace;

   /**
    * Both fields are final and set only here, so an instance never changes. Null values are kept
    * as given and print as "null".
    */
   public SubProfileOwnerData(String providerId, String policyNamespace) {
      this.providerId = providerId;
      this.policyNamespace = policyNamespace;
   }

   public String getProviderId() {
      return providerId;
   }

   public String getPolicyNamespace() {
      return policyNamespace;
   }

   @Override
   public String toString() {
      return "SubProfileOwnerData[providerId=" + providerId + ", policyNamespace="
            + policyNamespace + "]";
   }
}
