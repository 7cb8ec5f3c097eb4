/*
 * Turns a legacy VASA provider's storage capabilities into one capability schema and a set of
 * capability-based profiles, then registers and persists them. process drives the whole flow. It
 * queries the capabilities and builds a schema whose single "SystemLabel" property allows the
 * capability names. It also builds one profile per capability, recording which profile ID each
 * capability ID maps to. That mapping rewrites the provider's datastore associations so they point
 * at profiles. Registration must finish before persistence and the cache update run, and an empty
 * or missing capability list ends processing early.
 */
package com.vmware.sps.vp;

import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collects schema for VASA providers registered with SPBM
 * by converting storage capabilities to capability schema and
 * registering with Capability MetadataManager
 */
public class LegacyVasaDataCollector extends VasaDataCollector {

   private static final Logger logger = SPSLoggerFactory.getLogger(LegacyVasaDataCollector.class);

   /**
    * Used both as the category name inside the generated schema and as the provider type returned
    * by getVpType.
    */
   private static final String LEGACY_VP_TYPE = "legacy";

   /**
    * Only the policy manager is taken from the storage service; the base class uses it for the
    * capability and association queries.
    */
   LegacyVasaDataCollector(
         StorageService storageService,
         CapabilityMetadataManagerService capabilityMetadataManager,
         PersistenceManager persistenceManager,
         PolicyDataCache policyDataCache,
         VasaProviderPolicyDataCleaner vpPolicyDataCleaner) {
      super(
            storageService.getPolicyManager(),
            capabilityMetadataManager,
            persistenceManager,
            policyDataCache,
            vpPolicyDataCleaner);
   }

   /**
    * Any failure in querying, registering or persisting propagates to the caller, so the policy
    * data cache is updated only after a fully successful run.
    */
   @Override
   void process(ProviderSyncInfo vpSyncInfo)
         throws ProviderNotFoundException, ProviderNotActiveException, Exception {

      String namespace = vpSyncInfo.getNamespace();
      String providerId = vpSyncInfo.getProviderId();
      logger.info("Collecting vasa data for provider {}, namespace {}",
            providerId, namespace);

      long startTime = System.currentTimeMillis();
      // Query storage capability
      StorageCapability[] stCapabilities = policyManager.queryStorageCapability(providerId);
      logger.info("Received {} storage capabilities from provider {}. Time taken {}ms",
            stCapabilities != null ? stCapabilities.length : "null",
            providerId,
            System.currentTimeMillis() - startTime);
      // The per-capability dump runs only at debug level, so the loop costs nothing otherwise.
      if (stCapabilities != null && logger.isDebugEnabled()) {
         for (StorageCapability sc : stCapabilities) {
            logger.debug(
                  "Capability Name = {},  detail = {}, ID = {}",
                  sc.getCapabilityName(), sc.getCapabilityDetail(), sc.getUniqueIdentifier());
         }
      }

      // Convert storage capabilities to schemas
      CapabilityObjectSchema[] schemas = getSchemas(stCapabilities, namespace);
      // getSchemas yields null when the provider returned no capabilities or an empty array, so
      // nothing is registered, persisted or cached for it.
      if (schemas == null) {
         logger.info("No capability metadata found for legacy VASA provider({})", providerId);
         return;
      }
      // Process schemas and collect IO filter capability info
      ProcessSchemaResult result = processSchemas(schemas, vpSyncInfo);
      // processSchemas may hand back a different schema array, and everything after this point,
      // including registration and the cache, uses the returned one.
      schemas = result.getSchemas();

      // Construct capability based profiles with stCapIdToCbpIdMap mapping for associating capabilities with datastore
      Map<String, String> stCapIdToCbpIdMap = new HashMap<String, String>();
      // Fills stCapIdToCbpIdMap as a side effect, which is why it must run before the association
      // loop below reads the map.
      CapabilityBasedProfile[] cbps = getCapabilityBasedProfiles(stCapabilities, namespace, stCapIdToCbpIdMap);
      logger.info("Created {} capability based profiles for provider {}", cbps == null ? 0 : cbps.length, providerId);

      // Query Storage capability association
      startTime = System.currentTimeMillis();
      StorageCapabilityAssociation[] dsStCapAssociations = policyManager.queryStorageCapabilityAssociation(providerId);
      logger.info(
            "Received {} datastore storage capability associations from provider {}. Time taken {}ms",
            dsStCapAssociations != null ? dsStCapAssociations.length : "null",
            providerId,
            System.currentTimeMillis() - startTime);

      // Create policy based datastore associations by updating capability ID of existing ones
      if (dsStCapAssociations != null) {
         for (StorageCapabilityAssociation dsStCapAssociation : dsStCapAssociations) {
            // Associations arrive keyed by storage capability ID and are rewritten in place to
            // profile IDs. For example, an association for capability "cap-1" whose profile ID is
            // "p-9" is changed to "p-9". An association without a match keeps its original ID.
            String cbpId = stCapIdToCbpIdMap.get(dsStCapAssociation.getCapabilityId());
            if (cbpId != null) {  // NPE check
               dsStCapAssociation.setCapabilityId(cbpId);
            }
         }
      }

      // Register schemas with PBM
      @SuppressWarnings("unchecked")
      Future<Void> future = (Future<Void>) new ClientFutureImpl();
      // Derives the same legacy schema namespace and version "1.0" that getSchemas writes into the
      // schema's namespace info, so the registered schema ID agrees with the schema content.
      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
      String schemaId = PBMUtil.getSchemaId(schemaNamespace, "1.0");
      CapabilityProviderInfo capProviderInfo = new CapabilityProviderInfo(providerId, schemaId);
      Map<String, String> storageIdToPersistenceNsMap = null;
      try {
         CapabilityObjectMetadataInfo metadataInfo = new CapabilityObjectMetadataInfo(
               ResourceTypeEnum.STORAGE.toString(),
               schemas);
         capabilityMetadataManager.registerCapabilityMetadata(
               capProviderInfo, metadataInfo, future);
         // Blocks until registration completes, and a registration failure surfaces here as an
         // exception, so persistence never runs for an unregistered schema.
         future.get();

         // Persist policy/schema data
         storageIdToPersistenceNsMap =
               getStorageIdToPersistenceNamespaceMap(dsStCapAssociations, cbps);
         persist(vpSyncInfo, cbps, dsStCapAssociations, storageIdToPersistenceNsMap,
               result.getIoFilterCapInfoList());
      } catch (Exception e) {
         logger.error("Exception occurred while registering provider: " + providerId, e);
         // Rethrown after logging so the caller sees the failure and the cache update below is
         // skipped.
         throw e;
      }

      // Update dataCache for the newly registered VasaProvider
      policyDataCache.saveNamespaceInfoMap(schemas, vpSyncInfo);
      // Runs only after registration and persistence have succeeded, so the cache mirrors what was
      // stored.
      policyDataCache.saveStorageToPersistenceNamespaceMapping(storageIdToPersistenceNsMap, providerId);

      logger.info("Successfully collected vasa data for provider {}, namespace {}", providerId, namespace);
   }

   /**
    * Builds one profile per capability in input order and returns null for a null or empty input.
    * The map is keyed by each capability's unique identifier. A repeated identifier overwrites the
    * earlier map entry, while both profiles stay in the returned array.
    */
   private CapabilityBasedProfile[] getCapabilityBasedProfiles(
         StorageCapability[] stCapabilities,
         String namespace,
         Map<String, String> stCapIdToCbpIdMap) {
      CapabilityBasedProfile[] cbps = null;
      if (stCapabilities != null && stCapabilities.length != 0) {
         List<CapabilityBasedProfile> profiles = new ArrayList<>();
         for (StorageCapability sc : stCapabilities) {
            CapabilityBasedProfile profile =
                  PBMUtil.getCapabilityBasedProfile(namespace, sc.getCapabilityName(), sc.getCapabilityDetail());
            stCapIdToCbpIdMap.put(sc.getUniqueIdentifier(), profile.getProfileId().getUniqueId());
            profiles.add(profile);
         }
         cbps = profiles.toArray(new CapabilityBasedProfile[profiles.size()]);
      }
      return cbps;
   }

   /**
    * Produces exactly one schema holding one "legacy" category, one "SystemLabel" capability and
    * one string property whose allowed values are the capability names. It returns null when there
    * are no capabilities, because getAllowedValues does.
    */
   private CapabilityObjectSchema[] getSchemas(
         StorageCapability[] stCapabilities,
         String namespace) {
      Object allowedValue = getAllowedValues(stCapabilities);
      if (allowedValue == null) {
         return null;
      }
      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
      // The vendor info carries the provider's raw namespace, while the namespace info below
      // carries the derived legacy schema namespace.
      CapabilityObjectSchema.VendorInfo vendorInfo = new CapabilityObjectSchema.VendorInfo(
            namespace, new ExtendedElementDescription("VASA 1.0", "VASA 1.0", "VASA 1.0", "VASA 1.0", null));
      CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
      namespaceInfo.setNamespace(schemaNamespace);
      namespaceInfo.setVersion("1.0");

      ExtendedElementDescription summary = new ExtendedElementDescription(
            "SystemLabel", "SystemLabel", "SystemLabel", "SystemLabel", null);
      // Restricting the property to the discrete set of capability names lets a policy rule select
      // exactly one of the provider's labels.
      PropertyMetadata labelProp = new PropertyMetadata(
            "SystemLabel",
            summary,
            false,
            new TypeInfo(BuiltinTypesEnum.XSD_STRING.toString()),
            null,
            allowedValue,
            null);
      CapabilityMetadata cap = new CapabilityMetadata(
            new CapabilityMetadata.UniqueId(schemaNamespace, "SystemLabel"),
            summary,
            false,
            false,
            null,
            false,
            new PropertyMetadata[] { labelProp });
      CapabilityMetadata[] capArr = new CapabilityMetadata[] { cap };
      CapabilityObjectMetadataPerCategory md = new CapabilityObjectMetadataPerCategory(
            LEGACY_VP_TYPE,
            capArr);
      CapabilityObjectMetadataPerCategory[] mdArr = new CapabilityObjectMetadataPerCategory[] { md };
      CapabilityObjectSchema s = new CapabilityObjectSchema(vendorInfo, namespaceInfo, null, mdArr);
      return new CapabilityObjectSchema[] { s };
   }

   /**
    * Collects distinct capability names into a DiscreteSet. The HashSet drops duplicates and does
    * not keep input order, so names "Gold", "Silver", "Gold" give a set of two values. It returns
    * null for a null or empty array.
    */
   private Object getAllowedValues(StorageCapability[] stCapabilities) {
      if (stCapabilities == null || stCapabilities.length == 0) {
         return null;
      }
      DiscreteSet allowedValues = new DiscreteSet();
      Set<String> systemLabels = new HashSet<>();
      for (StorageCapability sc : stCapabilities) {
         systemLabels.add(sc.getCapabilityName());
      }
      allowedValues.setValues(systemLabels.toArray());
      return allowedValues;
   }

   /**
    * Reports the same constant used as the schema category name.
    */
   @Override
   String getVpType() {
      return LEGACY_VP_TYPE;
   }
}
