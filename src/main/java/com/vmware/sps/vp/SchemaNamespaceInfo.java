package com.vmware.sps.vp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the policy data cache knows about one capability schema namespace: the owners whose
 * policies may use it (persistence namespaces or data service providers), its kind, its line of
 * service, whether it is a legacy (VASA 1.0) schema, and the providers that reported it. Equality
 * covers every field.
 */
public class SchemaNamespaceInfo implements Cloneable {

   /**
    * Kinds of schema namespaces.
    */
   public enum NamespaceTypeEnum {
      TAG,
      PERSISTENCE,
      PERSISTENCE_DATA_SERVICE,
      INTERNAL_VAIO_DATA_SERVICE,
      EXTERNAL_VAIO_DATA_SERVICE
   }

   /**
    * A provider that reported the namespace, with its VASA version. Two infos are equal when they
    * name the same provider, whatever the version.
    */
   public static class ProviderInfo {
      private final String providerId;
      private final String vasaVersion;

      public ProviderInfo(String providerId, String vasaVersion) {
         this.providerId = providerId;
         this.vasaVersion = vasaVersion;
      }

      public String getProviderId() {
         return providerId;
      }

      public String getVasaVersion() {
         return vasaVersion;
      }

      /**
       * The version is left out of equals and hashCode, so a set holds one entry per provider.
       * addProviderInfo relies on this to replace an entry.
       */
      @Override
      public boolean equals(Object obj) {
         return obj instanceof ProviderInfo
               && Objects.equals(providerId, ((ProviderInfo) obj).providerId);
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(providerId);
      }

      @Override
      public String toString() {
         return "ProviderInfo{providerId=" + providerId + ", vasaVersion=" + vasaVersion + "}";
      }
   }

   /**
    * Sorted set, so the order of owner ids does not depend on the order they were added.
    */
   private Set<String> ownerIds = new TreeSet<>();
   private NamespaceTypeEnum namespaceType;
   private String lineOfService;
   private boolean legacySchema;
   /**
    * Holds at most one entry per provider id, because ProviderInfo equality ignores the version.
    */
   private Set<ProviderInfo> providerInfos = new HashSet<>();

   public SchemaNamespaceInfo() {
   }

   /**
    * Duplicates are ignored. A null id throws NullPointerException, because the TreeSet orders by
    * natural order.
    */
   public void addOwnerId(String ownerId) {
      ownerIds.add(ownerId);
   }

   /**
    * A read-only view, not a copy: owners added later show in it.
    */
   public Set<String> getOwnerIds() {
      return Collections.unmodifiableSet(ownerIds);
   }

   public NamespaceTypeEnum getNamespaceType() {
      return namespaceType;
   }

   public void setNamespaceType(NamespaceTypeEnum namespaceType) {
      this.namespaceType = namespaceType;
   }

   public String getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(String lineOfService) {
      this.lineOfService = lineOfService;
   }

   public void setLegacySchema(boolean legacySchema) {
      this.legacySchema = legacySchema;
   }

   /**
    * Adds the provider, replacing an earlier entry of the same provider (and so its version).
    */
   public void addProviderInfo(ProviderInfo providerInfo) {
      // HashSet.add keeps an existing equal element. Without the remove, re-adding p1 with version
      // "3.0" would leave the old "2.0" entry in place.
      providerInfos.remove(providerInfo);
      providerInfos.add(providerInfo);
   }

   /**
    * Removes the entry of the provider; only the provider id is compared.
    */
   public void removeProviderInfo(ProviderInfo providerInfo) {
      providerInfos.remove(providerInfo);
   }

   public Set<ProviderInfo> getProviderInfos() {
      return Collections.unmodifiableSet(providerInfos);
   }

   /**
    * True when the namespace is an IO filter (VAIO) data service, internal or external, with the
    * given line of service.
    */
   public boolean isVaioLineOfService(String lineOfService) {
      // A null argument gives false, even when this namespace has no line of service.
      return (NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.equals(namespaceType)
            || NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(namespaceType))
            && lineOfService != null && lineOfService.equals(this.lineOfService);
   }

   /**
    * A copy whose owner and provider sets can be changed without touching this one.
    */
   @Override
   public SchemaNamespaceInfo clone() {
      SchemaNamespaceInfo copy;
      try {
         // super.clone copies field references only, so the two sets are replaced below. The
         // ProviderInfo entries stay shared; their fields are final.
         copy = (SchemaNamespaceInfo) super.clone();
      } catch (CloneNotSupportedException e) {
         // Cannot happen, because this class implements Cloneable.
         throw new IllegalStateException(e);
      }
      copy.ownerIds = new TreeSet<>(ownerIds);
      copy.providerInfos = new HashSet<>(providerInfos);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // Exact class match, so an instance of a subclass never equals an instance of this class.
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      SchemaNamespaceInfo other = (SchemaNamespaceInfo) obj;
      // Provider sets are compared by provider id only, so infos that differ only in a provider's
      // VASA version are equal.
      return legacySchema == other.legacySchema && ownerIds.equals(other.ownerIds)
            && namespaceType == other.namespaceType
            && Objects.equals(lineOfService, other.lineOfService)
            && providerInfos.equals(other.providerInfos);
   }

   @Override
   public int hashCode() {
      // Uses the same fields as equals. The hash depends on mutable fields, so an instance changed
      // while it sits in a hash-based collection can no longer be found there.
      return Objects.hash(ownerIds, namespaceType, lineOfService, legacySchema, providerInfos);
   }

   @Override
   public String toString() {
      return "SchemaNamespaceInfo{ownerIds=" + ownerIds + ", namespaceType=" + namespaceType
            + ", lineOfService=" + lineOfService + ", legacySchema=" + legacySchema
            + ", providerInfos=" + providerInfos + "}";
   }
}
