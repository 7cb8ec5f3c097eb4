/*
 * A request names a placement hub, a policy spec and the canonical property ids wanted. The
 * constructor sets these three and leaves result null, and setResult fills it once the lookup is
 * done. The result holds one value entry per property found, each with its source profile or
 * fault, or a single fault for the whole lookup.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Request and result of looking up capability property values of a policy by their canonical
 * names.
 */
public class AssociatedPolicyCapabilities extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * Canonical name of a property: "namespace/capabilityId/propertyId" in composite name syntax.
    */
   public static class CanonicalPropertyId extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * Holds the full slash-separated canonical name described above.
       */
      private String distinguishedId;

      public CanonicalPropertyId() {
      }

      public CanonicalPropertyId(String distinguishedId) {
         this.distinguishedId = distinguishedId;
      }

      public String getDistinguishedId() {
         return distinguishedId;
      }
   }

   /**
    * The value found for one canonical property, with the profile it came from or the fault met.
    */
   public static class CanonicalPropertyValue extends DataObject {
      private static final long serialVersionUID = 1L;

      private CanonicalPropertyId propertyId;
      private ProfileId profileId;
      private Object value;
      private MethodFault fault;

      public CanonicalPropertyValue() {
      }

      /**
       * Both value and fault are taken as given; nothing here requires only one of them to be set.
       */
      public CanonicalPropertyValue(CanonicalPropertyId propertyId, ProfileId profileId,
            Object value, MethodFault fault) {
         this.propertyId = propertyId;
         this.profileId = profileId;
         this.value = value;
         this.fault = fault;
      }
   }

   /**
    * The values found for the asked properties, or the fault met while finding them.
    */
   public static class AssociatedPolicyCapabilitiesResult extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * Both start null, and nothing in this class ties one to the other, so each must be checked
       * separately.
       */
      private CanonicalPropertyValue[] values;
      private MethodFault fault;

      public CanonicalPropertyValue[] getValues() {
         return values;
      }

      public void setValues(CanonicalPropertyValue[] values) {
         this.values = values;
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }
   }

   /**
    * These fields are public, so they can also be set without the constructor. policySpec has no
    * getter here and is read through the field.
    */
   public PlacementHub hub;
   public ProfileSpec policySpec;
   public CanonicalPropertyId[] propertyIds;
   public AssociatedPolicyCapabilitiesResult result;

   public AssociatedPolicyCapabilities() {
   }

   public AssociatedPolicyCapabilities(PlacementHub hub, ProfileSpec policySpec,
         CanonicalPropertyId[] propertyIds) {
      this.hub = hub;
      this.policySpec = policySpec;
      this.propertyIds = propertyIds;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public CanonicalPropertyId[] getPropertyIds() {
      return propertyIds;
   }

   public AssociatedPolicyCapabilitiesResult getResult() {
      return result;
   }

   /**
    * Stores the given object itself; a null clears an earlier result.
    */
   public void setResult(AssociatedPolicyCapabilitiesResult result) {
      this.result = result;
   }
}
