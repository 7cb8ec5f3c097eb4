/*
 * Base rule that requires every policy association of the entity set to resolve to the same set of
 * fault-domain ids. validate collects each association's policy spec and passes the list to the
 * subclass's getFaultDomains. It then compares every returned entry with the first one and throws
 * ValidationException on the first mismatch. Subclasses also supply getName, which is used only in
 * messages. FaultDomains wraps the ids of one spec in a set, so equality ignores order and
 * duplicates. Whether replication applies at all is decided by the inherited shouldValidate.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A base class that validates fault domain.
 *
 * All fault domains of VM and its disks should belong to same fault domain group.
 */
public abstract class AbstractFaultDomainRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(getClass());

   /**
    * Comparing each entry with the first is enough to prove all entries are equal, because set
    * equality is transitive. Example: [{a}, {a}, {b}] passes index 1 and fails at index 2.
    */
   @Override
   public void validate(ValidationContext context) throws ValidationException {

      // get the fault domains from the profile specs
      PolicyAssociation[] policyAssocs = context.getEntityAssociations().getPolicyAssociations();
      List<ProfileSpec> profileSpecs = new ArrayList<ProfileSpec>(policyAssocs.length);
      for (PolicyAssociation pa : policyAssocs) {
         profileSpecs.add(pa.getPolicySpec());
      }

      List<FaultDomains> faultDomains = getValidFaultDomains(profileSpecs);

      // An empty or null result from the subclass means there is nothing to compare, and the rule
      // passes instead of failing.
      if (faultDomains == null || faultDomains.isEmpty()) {
         log.debug("No fault domains to validate");
         return;
      }

      log.debug("Validating fault domain ids: {}", faultDomains);

      // we need vm + disks to belong to the same fault domain
      FaultDomains firstFaultDomain = faultDomains.get(0);
      // The first entry needs its own check because the loop starts at index 1; this way a
      // one-element list is still checked.
      verifyNotNull(firstFaultDomain);

      for (int i = 1; i < faultDomains.size(); i++) {
         FaultDomains faultDomain = faultDomains.get(i);
         verifyNotNull(faultDomain);

         if (!firstFaultDomain.equals(faultDomain)) {
            String err = "All disks and VM should belong to same " + getName()
                            + " fault domain";
            log.error(err);
            log.error("Found disks and VM belonging to different {} " +
                            "fault domain ids: {} and {}", new Object[] {
                  getName(), firstFaultDomain, faultDomain });
            throw new ValidationException(err);
         }
      }

   }

   /**
    * Passes a ValidationException from the subclass through unchanged. Any other exception becomes
    * a ValidationException with the cause attached, so validate only ever throws
    * ValidationException.
    */
   private List<FaultDomains> getValidFaultDomains(List<ProfileSpec> profileSpecs) throws ValidationException {

      List<FaultDomains> faultDomains = null;

      try {
         faultDomains = getFaultDomains(profileSpecs);
      } catch (ValidationException e) {
         throw e;
      } catch (Exception e) {
         String msg = "Not able to fetch " + getName() + " fault domains";
         log.error(msg);
         log.error("For given policies: {}", profileSpecs);
         throw new ValidationException(msg, e);
      }

      return faultDomains;
   }

   /**
    * Fetches fault domain ids from the given profile specs.
    *
    * @param profileSpecs profile specs to fetch fault domain ids from
    * @return fault domains
    *
    * @throws ValidationException if fetch fails for some reason
    */
   protected abstract List<FaultDomains> getFaultDomains(List<ProfileSpec> profileSpecs) throws ValidationException;

   /**
    * Returns the fault domain name to be displayed for error messages.
    */
   protected abstract String getName();

   /**
    * The base FaultDomains.isNullOrEmpty returns false, so with that class this check rejects only
    * a null entry; an entry with no ids passes.
    */
   private void verifyNotNull(FaultDomains faultDomain) throws ValidationException {

      if (faultDomain == null || faultDomain.isNullOrEmpty()) {
         String err = "Found a null " + getName() + " fault domain";
         log.error(err);
         throw new ValidationException(err);
      }
   }

   /**
    * Fault-domain ids of one profile spec, held in a HashSet. For example, new FaultDomains("a",
    * "b") equals new FaultDomains("b", "a", "a").
    */
   protected class FaultDomains {

      private Set<String> faultDomainIds = new HashSet<String>();

      public FaultDomains(String... faultDomainIds) {
         this.faultDomainIds.addAll(Arrays.asList(faultDomainIds));
      }

      public Set<String> getFaultDomainIds() {
         return faultDomainIds;
      }

      /**
       * Stores the caller's set by reference, so later addFaultDomainId calls change that same
       * set.
       */
      public void setFaultDomainIds(Set<String> faultDomainIds) {
         this.faultDomainIds = faultDomainIds;
      }

      public void addFaultDomainId(String faultDomain) {
         faultDomainIds.add(faultDomain);
      }

      public boolean isNullOrEmpty() {
         return false;
      }

      /**
       * Includes the enclosing rule instance to stay consistent with equals.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + getOuterType().hashCode();
         result = prime * result + ((faultDomainIds == null) ? 0 : faultDomainIds.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }

         FaultDomains other = (FaultDomains) obj;
         // FaultDomains created by different enclosing rule objects are unequal even when their
         // ids match.
         if (!getOuterType().equals(other.getOuterType())) {
            return false;
         }
         if (faultDomainIds == null) {
            if (other.faultDomainIds != null) {
               return false;
            }
         } else if (!faultDomainIds.equals(other.faultDomainIds)) {
            return false;
         }

         return true;
      }

      @Override
      public String toString() {
         return faultDomainIds.toString();
      }

      private AbstractFaultDomainRule getOuterType() {
         return AbstractFaultDomainRule.this;
      }
   }

}
