/*
 * Models one capability node in a policy profile tree: a namespace, an id and a list of property
 * children, built through the nested Builder, which copies any supplied property list into its own
 * ArrayList. The hash code is computed once at construction from id, namespace and the set of
 * properties, and equals matches properties by mutual containsAll, so property order does not
 * matter. The parent link is the only field that changes after construction, and setParent also
 * points every property back at this capability. Several queries look up the namespace's
 * SchemaNamespaceInfo through the ProfileProcessor's PolicyDataCache.
 */
package com.vmware.spbm.domain.policy;

import com.google.common.base.Preconditions;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.slf4j.Logger;

public class CapabilityInstance implements ProfileNode {
   private final Namespace namespace;
   private final String id;
   private final List<PropertyInstance<?>> propertyInstances;
   private final int hashCode;
   private final Logger log = SPSLoggerFactory.getLogger(CapabilityInstance.class);
   /**
    * Not part of equals or hashCode; assigned through setParent.
    */
   private ProfileNode parent;

   public List<PropertyInstance<?>> getPropertyInstances() {
      return Collections.unmodifiableList(propertyInstances);
   }

   public Namespace getNamespace() {
      return namespace;
   }

   public String getId() {
      return id;
   }

   public boolean hasVMWCommonNamespace() {
      return namespace.isVMWCommon();
   }

   public boolean hasTagNamespace() {
      return namespace.isTag();
   }

   public boolean hasIOFilterNamespace() {
      return namespace.isIOFilter();
   }

   public boolean hasDataServiceNamespace() {
      return namespace.isDataService();
   }

   /**
    * Compares the id with Namespace.getLegacyId() ignoring case; a null id returns false.
    */
   public boolean hasLegacyCapability() {
      return id != null && id.equalsIgnoreCase(Namespace.getLegacyId());
   }

   public String getIOFilterType() {
      if (hasIOFilterNamespace()) {
         // An IO-filter id must split into exactly three '@'-separated parts; String.split drops
         // trailing empty parts, so 'a@b@' counts as two and is rejected.
         String[] splitId = id.split("@");
         if (splitId.length != 3) {
            String errorMsg = "Invalid IO Filter capability Id: " + id;
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
         }
         // The middle part is upper-cased and must name an IofilterInfo.FilterType constant;
         // otherwise the lookup failure is logged and rethrown with the id in the message.
         String iofType = splitId[1].toUpperCase();
         try{
            return IofilterInfo.FilterType.valueOf(iofType).toString();
         } catch (IllegalArgumentException ex) {
            String errorMsg = "Invalid IO Filter type: " + iofType +
                  " in capability Id: " + id;
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
         }
      }
      String errorMsg = "Capability does not have an IO Filter namespace: " +
            this.namespace;
      log.error(errorMsg);
      throw new IllegalArgumentException(errorMsg);
   }

   public boolean isVaioLineOfService(String lineOfService,
      ProfileProcessor profileProcessor) {

      // The processor is required because the namespace info comes from its PolicyDataCache, keyed
      // by this capability's namespace string.
      Preconditions.checkNotNull(profileProcessor, "profileProcessor");
      PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
      SchemaNamespaceInfo schemaNsInfo =
               policyDataCache.fetchNamespaceInfo(namespace.getValue());

      return schemaNsInfo.isVaioLineOfService(lineOfService);
   }

   @Override
   public List<PropertyInstance<?>> getChildren() {
      return Collections.unmodifiableList(propertyInstances);
   }

   public static class Builder {
      private final Namespace namespace;
      private final String id;
      private final List<PropertyInstance<?>> propertyInstances = new ArrayList<>();

      public Builder(CapabilityInstance capabilityInstance) {
         // Starts from a copy of the source's property list and keeps the same namespace object
         // and id.
         this(capabilityInstance.propertyInstances,
              capabilityInstance.namespace,
              capabilityInstance.id);
      }

      private Builder(
         List<PropertyInstance<?>> propertyInstances,
         Namespace namespace,
         String id) {
         // A null list leaves the builder with no properties.
         if (propertyInstances != null) {
            this.propertyInstances.addAll(propertyInstances);
         }
         this.namespace = namespace;
         this.id = id;
      }

      public Builder(
         List<PropertyInstance<?>> propertyInstances,
         String namespace,
         String id) {
         if (propertyInstances != null) {
            this.propertyInstances.addAll(propertyInstances);
         }
         // The namespace string is wrapped in a new Namespace; a null string gives a Namespace
         // whose value is null.
         this.namespace = new Namespace.Builder(namespace).build();
         this.id = id;
      }

      public CapabilityInstance build() {
         return new CapabilityInstance(this);
      }
   }

   private CapabilityInstance(Builder builder) {
      // Takes the builder's own list, which the builder offers no way to modify.
      propertyInstances = builder.propertyInstances;
      namespace = builder.namespace;
      id = builder.id;
      // Computed last because populateHashCode reads id, namespace and propertyInstances, which
      // must already be assigned.
      hashCode = populateHashCode();
   }

   public static CapabilityInstance newInstance(CapabilityInstance capabilityInstance) {
      return new Builder(
         capabilityInstance).build();
   }

   public boolean isInternalVaioCapability(ProfileProcessor profileProcessor) {
      return profileProcessor.isInternalVaioNamespace(getNamespace().getValue());
   }

   public boolean isExternalVaioCapability(ProfileProcessor profileProcessor) {
      return profileProcessor.isExternalVaioNamespace(getNamespace().getValue());
   }

   private final int populateHashCode() {
      // The properties go through a HashSet so the hash ignores order and repeats, matching the
      // mutual containsAll in equals.
      return Objects.hash(id,
              namespace,
              new HashSet<>(propertyInstances));
   }

   @Override
   public int hashCode() {
      return hashCode;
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

      CapabilityInstance other = (CapabilityInstance) obj;
      return Objects.equals(id, other.id) &&
              Objects.equals(namespace, other.namespace) &&
              propertyInstances.containsAll(other.propertyInstances) &&
              other.propertyInstances.containsAll(propertyInstances);
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   /**
    * Lower log4j levels are more verbose: INFO or finer adds namespace and id, DEBUG or finer also
    * adds the properties, so the default TRACE form shows everything and WARN shows neither.
    */
   public String toString(int depth, Level level) {
      final int levelInt = level.toInt();
      final StringHelper helper = new StringHelper(this.getClass(), depth, level);

      if (levelInt <= Level.INFO_INT) {
         helper.add("namespace", namespace.getValue());
         helper.add("id", id);
      }

      if (levelInt <= Level.DEBUG_INT) {
         helper.add("propertyInstances", propertyInstances);
      }

      return helper.toString();
   }

   @Override
   public ProfileNode getParent() {
      return parent;
   }

   @Override
   public void setParent(ProfileNode parent) {
      this.parent = parent;
      List<PropertyInstance<?>> children = getChildren();

      // A capability without properties is rejected with a RuntimeException; otherwise each
      // property gets this capability as its parent.
      if (children != null && !children.isEmpty()) {
         for (PropertyInstance<?> pi: children) {
            pi.setParent(this);
         }
      } else {
         throw new RuntimeException("No children present for current capability instance: " +
               this.toString());
      }
   }

   public CapabilityInstance convertIOFilterCapability(
         ProfileProcessor profileProcessor) {

      final PolicyDataCache policyDataCache = profileProcessor.getPolicyDataCache();
      final SchemaNamespaceInfo schNsInfo = policyDataCache.fetchNamespaceInfo(namespace.
                                                                                  getValue());

      // Only namespaces typed INTERNAL_VAIO_DATA_SERVICE are converted, into a new capability with
      // the same id and properties under the IOFILTERS namespace and no parent set; any other
      // capability is returned unchanged.
      if (schNsInfo.getNamespaceType().equals(SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE)) {
         return new CapabilityInstance.Builder(getChildren(), Namespace.IOFILTER_VP_EXPOSED_NAMESPACE,
            getId()).build();
      }
      return this;
   }

   public boolean isReplicationLineOfService(ProfileProcessor profileProcessor) {
      final SchemaNamespaceInfo nsInfo = profileProcessor.getPolicyDataCache()
                                                         .fetchNamespaceInfo(namespace.
                                                                                getValue());
      // True only when the namespace's line-of-service string equals the string form of the
      // REPLICATION constant exactly.
      return LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString()
                                          .equals(nsInfo.getLineOfService());
   }
}
