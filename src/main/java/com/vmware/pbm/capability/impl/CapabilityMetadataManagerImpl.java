/*
 * Serves provider capability schemas through the VMODL capability metadata manager interface by
 * delegating each call to the SchemaService given at construction. Apart from the constant managed
 * object reference, it keeps no state of its own. Register and unregister check their arguments
 * and then report success or any failure through the caller's Future instead of throwing. The
 * fetch methods reshape the store's answers: they flatten namespace-keyed maps into lists, filter
 * by the namespaces a constraint uses, and group vendor and namespace pairs per resource type.
 */
package com.vmware.pbm.capability.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.pbm.capability.SchemaService;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The capability metadata manager: registers, removes and serves provider capability schemas,
 * kept by a {@link SchemaService} (the KV store).
 */
public class CapabilityMetadataManagerImpl implements CapabilityMetadataManagerService {
   private static final Logger _log = SPSLoggerFactory.getLogger(CapabilityMetadataManagerImpl.class);

   /** Query service subsystem of the capability metadata feed. */
   private static final String QS_SUBSYSTEM = "capabilityMetadata";

   /**
    * Built once in the constructor. Its type is the WSDL name of the CapabilityMetadataManager
    * VMODL type and its value is a fixed string, so every instance reports the same reference.
    */
   private final ManagedObjectReference _moRef;
   /**
    * Every read and write of schemas goes through this store. The class caches nothing.
    */
   private final SchemaService _schemaService;

   public CapabilityMetadataManagerImpl(SchemaService schemaService) {
      // Throws NullPointerException with the message "schemaService" when it is null, so no
      // instance exists without a store.
      _schemaService = Preconditions.checkNotNull(schemaService, "schemaService");
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(CapabilityMetadataManager.class).getWsdlName());
      _moRef.setValue("CapabilityMetadataManager");
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * Errors, including missing arguments, are set on the future, not thrown.
    */
   @Override
   public void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo capabilityMetadata, Future<Void> result) {
      // The try also covers the argument checks, so an invalid argument reaches the caller through
      // result.setException and not as a thrown exception.
      try {
         checkProviderInfo(providerInfo);
         // A null schema array is rejected before the store is reached. An empty array passes this
         // check.
         if (capabilityMetadata == null || capabilityMetadata.getCapabilitySchema() == null) {
            throw ExceptionUtil.createInvalidArgumentException(
                  "capabilityMetadata and its schemas must be set", "capabilityMetadata");
         }
         _schemaService.registerCapabilityMetadata(providerInfo, capabilityMetadata);
         // Set only after the store call returns. If that call throws, the catch sets the
         // exception instead.
         result.set();
      } catch (Exception e) {
         // providerInfo may be null here when the argument check is what failed.
         _log.error("Failed to register capability metadata of {}", providerInfo, e);
         result.setException(e);
      }
   }

   /**
    * An empty or null schema id removes every schema of the provider.
    */
   @Override
   public void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo,
         Future<Void> result) {
      try {
         // Only the provider info is checked. Which schemas are removed is left to the store.
         checkProviderInfo(providerInfo);
         _schemaService.unregisterCapabilityMetadata(providerInfo);
         result.set();
      } catch (Exception e) {
         _log.error("Failed to unregister capability metadata of {}", providerInfo, e);
         result.setException(e);
      }
   }

   /**
    * One feed publishes all capability metadata of this server.
    */
   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> result) {
      // Always a one-element array, built from the subsystem name with a null second argument.
      result.set(new String[] { QsUtils.buildQueryServiceId(QS_SUBSYSTEM, null) });
   }

   /**
    * The categories of the matching schemas, namespace by namespace. A SubProfileCapabilityConstraints
    * keeps only the namespaces its capabilities use; a null constraint keeps all.
    */
   @Override
   public List<CapabilityObjectMetadataPerCategory> fetchCapabilityMetadataPerCategory(
         ResourceType resourceType, String vendorInfoKey, boolean isInternalSession,
         CapabilityConstraints constraint) {
      Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> byNamespace =
            _schemaService.fetchCapabilityMetadataPerCategory(resourceType, vendorInfoKey,
                  isInternalSession);
      // Null means no filtering. An empty set filters everything out.
      Set<String> namespaces = namespacesOf(constraint);
      List<CapabilityObjectMetadataPerCategory> result = new ArrayList<>();
      for (Map.Entry<String, ArrayList<CapabilityObjectMetadataPerCategory>> entry
            : byNamespace.entrySet()) {
         // Example: if the constraint's capabilities use namespaces "a" and "b" and the store
         // returns keys "a", "b" and "c", only the categories of "a" and "b" are kept. A null
         // constraint, or one of another type, keeps all three.
         if (namespaces == null || namespaces.contains(entry.getKey())) {
            result.addAll(entry.getValue());
         }
      }
      // The order follows the iteration order of the map the store returned.
      return result;
   }

   @Override
   public List<CapabilityObjectSchema> fetchCapabilitySchema(String vendorInfoKey,
         String[] lineOfService) {
      List<CapabilityObjectSchema> result = new ArrayList<>();
      // The namespace grouping from the store is dropped. Its lists are concatenated in the map's
      // iteration order.
      for (List<CapabilityObjectSchema> schemas
            : _schemaService.fetchCapabilitySchema(vendorInfoKey, lineOfService).values()) {
         result.addAll(schemas);
      }
      return result;
   }

   /**
    * Null when nothing is registered.
    */
   @Override
   public List<ResourceType> fetchResourceTypes() {
      return _schemaService.fetchResourceTypes();
   }

   /**
    * One entry per resource type (all types for a null one), listing the vendor and namespace of
    * each of its schemas.
    */
   @Override
   public List<CapabilityObjectSchema.VendorResourceTypeInfo> fetchVendorInfo(
         ResourceType resourceType) {
      // Insertion order is kept, so resource types appear in the result in the order they are
      // first met in the store's metadata.
      Map<String, List<CapabilityObjectSchema.VendorNamespaceInfo>> byResourceType =
            new LinkedHashMap<>();
      for (CapabilityObjectMetadataInfo info : _schemaService.fetchCapabilityMetadata(resourceType)) {
         // Metadata entries of the same resource type share one list. Example: two STORAGE entries
         // with 2 and 1 schemas give one STORAGE entry with 3 vendor and namespace pairs.
         List<CapabilityObjectSchema.VendorNamespaceInfo> vendorNamespaces =
               byResourceType.computeIfAbsent(info.getResourceType(), t -> new ArrayList<>());
         for (CapabilityObjectSchema schema : info.getCapabilitySchema()) {
            vendorNamespaces.add(new CapabilityObjectSchema.VendorNamespaceInfo(
                  schema.getVendorInfo(), schema.getNamespaceInfo()));
         }
      }
      List<CapabilityObjectSchema.VendorResourceTypeInfo> result = new ArrayList<>();
      for (Map.Entry<String, List<CapabilityObjectSchema.VendorNamespaceInfo>> entry
            : byResourceType.entrySet()) {
         // Each list becomes an array sized to its contents.
         result.add(new CapabilityObjectSchema.VendorResourceTypeInfo(entry.getKey(),
               entry.getValue().toArray(new CapabilityObjectSchema.VendorNamespaceInfo[0])));
      }
      return result;
   }

   @Override
   public List<VpCapabilityObjectMetadataInfo> fetchCapabilityMetadata(
         CapabilityProviderInfo providerInfo) {
      // With no future to report through, an invalid argument is thrown straight to the caller
      // here, unlike in register and unregister.
      checkProviderInfo(providerInfo);
      return _schemaService.fetchCapabilityMetadataForProviderInfo(providerInfo);
   }

   private static void checkProviderInfo(CapabilityProviderInfo providerInfo) {
      // Only the provider info and its uuid are required. No other field is checked.
      if (providerInfo == null || providerInfo.getProviderUuid() == null) {
         throw ExceptionUtil.createInvalidArgumentException(
               "providerInfo and its providerUuid must be set", "providerInfo");
      }
   }

   /** The namespaces of the constraint's capabilities; null when it does not narrow. */
   private static Set<String> namespacesOf(CapabilityConstraints constraint) {
      // instanceof is false for null, so both a null constraint and any other constraint type
      // return null and do not narrow the result.
      if (!(constraint instanceof SubProfileCapabilityConstraints)) {
         return null;
      }
      // Stays empty when there are no sub profiles or no capabilities, which makes the caller's
      // filter keep nothing.
      Set<String> namespaces = new HashSet<>();
      SubProfileCapabilityConstraints.SubProfile[] subProfiles =
            ((SubProfileCapabilityConstraints) constraint).getSubProfiles();
      if (subProfiles != null) {
         for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
            if (subProfile.getCapability() != null) {
               for (CapabilityInstance capability : subProfile.getCapability()) {
                  // Namespaces repeated across capabilities or sub profiles collapse into one set
                  // entry.
                  namespaces.add(capability.getId().getNamespace());
               }
            }
         }
      }
      return namespaces;
   }
}
