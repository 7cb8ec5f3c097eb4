/*
 * Wraps a property's canonical name, a JNDI CompositeName of up to three components in the order
 * namespace, capability id, property id. It keeps the parsed parts next to the matching
 * AssociatedPolicyCapabilities.CanonicalPropertyId. One constructor parses an existing id's
 * distinguished string and pads missing trailing parts with empty strings; the other builds the
 * name from a PropertyInstance and its parent CapabilityInstance. The comparison methods match
 * those parts against capability and property instances ignoring case. makeCanonicalPropertyValue
 * turns a property into a value keyed by its canonical id.
 */
package com.vmware.spbm.domain.policy;

import com.vmware.vim.binding.pbm.capability.AssociatedPolicyCapabilities;
import com.vmware.vim.storage.common.exception.IllegalNameException;
import com.vmware.vim.storage.common.util.Assertions;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper capturing a fully qualified name of a property and provides common
 * operations on that name.  A canonical property name consists of a namespace (or
 * name of the profile property source); as well as the property id and the
 * capability id.  Each of these components is optional, that is, it may be null or
 * the empty string for certain properties.  However, in most cases these components
 * will be present.
 */
public final class CanonicalPropertyName {

   // ----------------------------------------------------
   // Constants
   // ----------------------------------------------------

   // Canonical name is a composite name of three parts:
   private static final int namespacePos = 0;
   /**
    * Indexes into canonicalName; tryGetNameComponent returns an empty string for any index at or
    * past the name's size.
    */
   private static final int capabilityIdPos = 1;
   private static final int propertyIdPos = 2;

   // ----------------------------------------------------
   // Members
   // ----------------------------------------------------

   private final String namespace;
   private final String capabilityId;
   private final String propertyId;

   /**
    * Either the id passed to the constructor or one created from canonicalName's string form.
    */
   private final AssociatedPolicyCapabilities.CanonicalPropertyId canonicalPropertyId;
   private final Name canonicalName;

   // ----------------------------------------------------
   // Constructor
   // ----------------------------------------------------

   public CanonicalPropertyName(AssociatedPolicyCapabilities.CanonicalPropertyId canonicalPropertyId)
         throws IllegalNameException {

      try {
         Assertions.checkNotNull(canonicalPropertyId, "canonicalPropertyId");
         Assertions.checkNotBlank(canonicalPropertyId.getDistinguishedId(),
               "distinguishedId");
         this.canonicalPropertyId = canonicalPropertyId;
         // Must be assigned before the tryGetNameComponent calls below, which read it;
         // CompositeName splits on '/', so 'ns/cap/prop' yields three components and 'ns/cap'
         // leaves propertyId empty.
         this.canonicalName = new CompositeName(canonicalPropertyId.getDistinguishedId());

         namespace = tryGetNameComponent(namespacePos);
         capabilityId = tryGetNameComponent(capabilityIdPos);
         propertyId = tryGetNameComponent(propertyIdPos);

      } catch (IllegalArgumentException | InvalidNameException e) {
         // An IllegalArgumentException or InvalidNameException from this block is rethrown as
         // IllegalNameException with the id attached.
         throw IllegalNameException.fromEx(e, "Unable to build canonical property name:" +
            "{}", canonicalPropertyId);
      }
   }

   protected CanonicalPropertyName(PropertyInstance<?> property) throws IllegalNameException {

      try {
         // The parent must be a CapabilityInstance, because the namespace and capability id are
         // taken from it.
         Assertions.checkArgument(property != null && property.getParent() != null &&
            property.getParent() instanceof CapabilityInstance, "property instance " +
            "must have valid parent capability instance");

         final CapabilityInstance capability = (CapabilityInstance) property.getParent();

         Assertions.checkArgument(capability.getNamespace() != null &&
               StringUtils.isNotBlank(capability.getNamespace().getValue()),
               "namespace of capability must not be null");

         namespace = capability.getNamespace().getValue();
         // Null ids become empty strings so the composite name still gets three components, e.g.
         // namespace 'ns', capability 'cap' and a null property id give 'ns/cap/'.
         capabilityId = StringUtils.defaultString(capability.getId());
         propertyId = StringUtils.defaultString(property.getId());
         // The namespace string is parsed as a composite name, then the capability and property
         // ids are appended as single components.
         canonicalName = new CompositeName(namespace).add(capabilityId).add(propertyId);
         canonicalPropertyId = new AssociatedPolicyCapabilities.CanonicalPropertyId(canonicalName.toString());

      } catch (IllegalArgumentException | InvalidNameException e) {
         throw IllegalNameException.fromEx(e, "Unable to build canonical property name");
      }
   }

   // ----------------------------------------------------
   // Public utilities
   // ----------------------------------------------------

   public static AssociatedPolicyCapabilities.CanonicalPropertyValue makeCanonicalPropertyValue(PropertyInstance<?>
                                                                      property) {
      // Throws IllegalNameException when the property has no CapabilityInstance parent or its
      // capability's namespace is blank.
      final CanonicalPropertyName name = new CanonicalPropertyName(property);

      return new AssociatedPolicyCapabilities.CanonicalPropertyValue(name.canonicalPropertyId, null,
            property.getValue(), null);
   }

   @Override
   public String toString() {
      return canonicalName.toString();
   }

   public boolean isSameNamespace(CapabilityInstance capability) {
      // Ignores case, like the capability and property checks below; the capability's namespace
      // must not be null.
      return capability.getNamespace().equalsIgnoreCase(namespace);
   }

   public boolean isSameCapability(CapabilityInstance capability) {
      return StringUtils.equalsIgnoreCase(capabilityId, capability.getId());
   }

   public boolean isSameProperty(PropertyInstance<?> property) {
      return StringUtils.equalsIgnoreCase(propertyId, property.getId());
   }

   public boolean isSameCapabilityProperty(PropertyInstance<?> property) {
      // The property's parent must be a CapabilityInstance, or the cast throws ClassCastException.
      return isSameCapability((CapabilityInstance) property.getParent()) &&
         isSameProperty(property);
   }

   public boolean hasCapabilityId() {
      return StringUtils.isNotBlank(capabilityId);
   }

   public boolean hasPropertyId() {
      return StringUtils.isNotBlank(propertyId);
   }

   // ----------------------------------------------------
   // Accessors
   // ----------------------------------------------------

   public String getNamespace() {
      return namespace;
   }

   public String getCapabilityId() {
      return capabilityId;
   }

   public String getPropertyId() {
      return propertyId;
   }

   public Name getCanonicalName() {
      return canonicalName;
   }

   public AssociatedPolicyCapabilities.CanonicalPropertyId getCanonicalPropertyId() {
      return canonicalPropertyId;
   }

   // ----------------------------------------------------
   // Internal utilities
   // ----------------------------------------------------

   private String tryGetNameComponent(int pos) {
      // A name with pos or fewer components yields an empty string rather than an exception.
      return canonicalName.size() > pos ? canonicalName.get(pos) : "";
   }
}
