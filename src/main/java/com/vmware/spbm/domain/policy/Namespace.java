/*
 * Wraps a storage policy namespace string and gathers the well-known namespace constants and the
 * helpers that sort capabilities by namespace. equals and hashCode compare the value exactly, with
 * the hash fixed at construction, while equalsIgnoreCase and the capability filters ignore case.
 * The filter methods take either domain CapabilityInstance objects or binding-layer capability
 * arrays and return lazy Guava views. Whether a namespace is an internal IO-filter one is decided
 * by its SchemaNamespaceInfo type from a PolicyDataCache, whereas isIOFilterSchema and
 * isIOFilterNamespace test only a string prefix.
 */
package com.vmware.spbm.domain.policy;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.storage.common.CommonConstants;
import com.vmware.vim.storage.common.logging.Loggable;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class Namespace implements Loggable {

   public static final String VMW_COMMON_NS = "com.vmware.storageprofile.std";
   public static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";  // case-insensitive.
   public static final String IOFILTER_NAMESPACE = "IOFilter";
   public static final String IOFILTER_VP_EXPOSED_NAMESPACE = "IOFILTERS";
   public static final String DATA_SERVICE_NS = "com.vmware.storageprofile.dataservice";
   public static final String DISK_PROVISIONING_NS = "com.vmware.storage.diskprovisioning";
   public static final String UDM_NS = "com.vmware.vim.vasa.udmvp";
   public static final String TAG_NS = "http://www.vmware.com/storage/tag";
   public static final String TAG_PROVIDER_UUID = "com.vmware.storage.tag";

   /**
    * Static fields initialise in declaration order, so these instances must stay above NAMESPACES,
    * which reads them.
    */
   public static final Namespace PMEM_NS = Namespace.newInstance("PMem");

   // Namespace for Virtual SAN/VSAN Direct storage providers.
   public static final String VSAN_NAMESPACE = CommonConstants.GLOBAL_VSAN_NAMESPACE;
   public static final Namespace NS_VSAN = Namespace.newInstance(VSAN_NAMESPACE);
   public static final String  VSAN_DIRECT_NS = "vSANDirect";

   public static final Namespace NS_IOFILTERS = newInstance(IOFILTER_NAMESPACE);
   public static final Namespace NS_DATASERVICES = newInstance(DATA_SERVICE_NS);
   public static final Namespace NS_DISKPROVISIONING = newInstance(DISK_PROVISIONING_NS);
   public static final Namespace NS_TAGS = newInstance(TAG_NS);
   public static final Namespace NS_VMW_COMMON = newInstance(VMW_COMMON_NS);
   public static final Namespace NS_VASA_LEGACY_CAPABILITY =
         newInstance(VASA_LEGACY_CAPABILITY_ID);
   public static final Namespace NS_TAG_PROVIDER =
         newInstance(TAG_PROVIDER_UUID);
   /**
    * Guava's ImmutableSet.of rejects null elements, so a member declared below this line would
    * still be null here and class initialisation would fail.
    */
   public static final Set<Namespace> NAMESPACES =
         ImmutableSet.of(PMEM_NS, NS_VSAN, NS_IOFILTERS, NS_DATASERVICES,
                         NS_DISKPROVISIONING, NS_TAG_PROVIDER, NS_TAGS,
                         NS_VMW_COMMON, NS_VASA_LEGACY_CAPABILITY);

   private final String value;
   private final int hashCode;

   public static class Builder {
      private final String value;

      public Builder(Namespace namespace) {
         this(namespace.value);
      }

      public Builder(String value) {
         this.value = value;
      }

      public Namespace build() {
         return new Namespace(this);
      }
   }

   private Namespace(Builder builder) {
      value = builder.value;
      hashCode = populateHashCode();
   }

   public static Namespace newInstance(final String namespace) {
      return new Builder(namespace).build();
   }

   public static Namespace newInstance(Namespace namespace) {
      return new Builder(
         namespace).build();
   }

   public String getValue() {
      return value;
   }

   public boolean isVMWCommon() {
      // Ignores case, unlike isDataService and the static isVMWCommonNamespace, which need an
      // exact match.
      return value != null && value.equalsIgnoreCase(VMW_COMMON_NS);
   }

   public boolean isTag() {
      return value != null && value.equalsIgnoreCase(TAG_NS);
   }

   public boolean isIOFilter() {
      // Always throws AssertionError; the IO-filter check needs a PolicyDataCache and goes through
      // isInternalIOFilter.
      throw new AssertionError("Call isInternalIOFilter instead.");
   }

   /**
    * A null value returns false without a lookup; otherwise the cache must be non-null and the
    * namespace counts only when its schema type is INTERNAL_VAIO_DATA_SERVICE.
    */
   public boolean isInternalIOFilter(PolicyDataCache policyDataCache) {
      boolean isIOFilter = false;
      if (value != null) {
         SchemaNamespaceInfo schemaNamespaceInfo = policyDataCache.fetchNamespaceInfo(value);
         isIOFilter = SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
                                      .equals(schemaNamespaceInfo.getNamespaceType());
      }

      return isIOFilter;
   }

   public boolean equalsIgnoreCase(String value) {
      // False when either string is null, since String.equalsIgnoreCase(null) is false.
      return this.value != null && this.value.equalsIgnoreCase(value);
   }

   public boolean isDataService() {
      return value != null && value.equals(DATA_SERVICE_NS);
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

      Namespace other = (Namespace) obj;
      // Case-sensitive, so 'vsan' and 'VSAN' are unequal here even though equalsIgnoreCase matches
      // them.
      return Objects.equals(value, other.value);
   }

   private final int populateHashCode() {
      return Objects.hash(value);
   }
   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   /**
    * Returns the raw value, which may be null; depth and level are ignored.
    */
   public String toString(int depth, Level level) {
      return value;
   }

   /**
    * An inner class, so apply can call the enclosing namespace's equalsIgnoreCase; a null
    * capability is skipped, but a capability whose Namespace object is null throws.
    */
   private final class CapabilitiesOfANamespace
         implements Predicate<CapabilityInstance> {
      @Override
      public boolean apply(CapabilityInstance capability) {
         return capability != null && equalsIgnoreCase(capability.getNamespace().getValue());
      }
   }

   public boolean any(Iterable<CapabilityInstance> capabilityInstances) {
      return Iterables.any(capabilityInstances, new CapabilitiesOfANamespace());
   }

   /**
    * Iterables.filter returns a live view, so the predicate runs again on each iteration and
    * reflects later changes to the source.
    */
   public Iterable<CapabilityInstance> filterCapabilities(
      Iterable<CapabilityInstance> capabilities) {

      return Iterables.filter(capabilities, new CapabilitiesOfANamespace());
   }

   public Iterable<CapabilityInstance> notFilterCapabilities(
      Iterable<CapabilityInstance> capabilities) {

      return Iterables.filter(capabilities,
         Predicates.not(new CapabilitiesOfANamespace()));
   }

   /**
    * Reads the namespace string from the binding capability's id object rather than from a
    * Namespace.
    */
   private final class VmodlCapabilitiesOfANamespace
         implements Predicate<com.vmware.vim.binding.pbm.capability.CapabilityInstance> {
      @Override
      public boolean apply(com.vmware.vim.binding.pbm.capability.CapabilityInstance capability) {
         return capability != null && equalsIgnoreCase(capability.getId().getNamespace());
      }
   }

   public boolean any(com.vmware.vim.binding.pbm.capability.CapabilityInstance[] capabilities) {
      // Arrays.asList wraps the array without copying, so these views also follow later changes to
      // its elements.
      return Iterables.any(Arrays.asList(capabilities), new VmodlCapabilitiesOfANamespace());
   }

   public Iterable<com.vmware.vim.binding.pbm.capability.CapabilityInstance> notFilterCapabilities(
      com.vmware.vim.binding.pbm.capability.CapabilityInstance[] capabilities) {

      return Iterables.filter(Arrays.asList(capabilities), Predicates.not(new VmodlCapabilitiesOfANamespace()));
   }

   public Iterable<com.vmware.vim.binding.pbm.capability.CapabilityInstance> filterCapabilities(
      com.vmware.vim.binding.pbm.capability.CapabilityInstance[] capabilities) {

      return Iterables.filter(Arrays.asList(capabilities), new VmodlCapabilitiesOfANamespace());
   }

   public static String getPMemNamespace() {
      return PMEM_NS.getValue();
   }

   public static String getLegacyId() {
      return Namespace.VASA_LEGACY_CAPABILITY_ID;
   }

   public static String getTagNamespace() {
      return TAG_NS;
   }

   public static String getDiskProvisioningNamespace() {
      return DISK_PROVISIONING_NS;
   }

   public static String getIOFilterNamespace() {
      return IOFILTER_NAMESPACE;
   }

   public static String getVMWCommonNamespace() {
      return VMW_COMMON_NS;
   }

   public static boolean isIOFilterSchema(String schemaId) {
      if (schemaId == null) {
         return false;
      }

      // Decided by the schema id prefix only, not by the namespace type.
      return schemaId.toLowerCase().startsWith(IOFILTER_NAMESPACE.toLowerCase());
   }

   public static boolean isDataServiceNamespace(String namespace) {
      return namespace != null && namespace.equals(DATA_SERVICE_NS);
   }

   public static boolean isVMWCommonNamespace(String namespace) {
      // Exact and case-sensitive, and null-safe because the constant is the receiver.
      return VMW_COMMON_NS.equals(namespace);
   }

   public static boolean isIOFilterNamespace(String namespace) {
      // A case-insensitive prefix test, e.g. 'iofilterX' matches; commons-lang returns false for a
      // null namespace.
      return StringUtils.startsWithIgnoreCase(namespace, IOFILTER_NAMESPACE);
   }

   public static boolean isTagNamespace(String namespace) {
      return TAG_NS.equals(namespace);
   }

   public static boolean isDiskProvisioningNamespace(String namespace) {
      return DISK_PROVISIONING_NS.equals(namespace);
   }
}
