/*
 * Stores capability metadata records for capability providers through a PersistenceManager and
 * answers schema and metadata queries from them. Registering inserts one record keyed by the
 * provider UUID and schema ID, and unregistering looks up records by that same pair and deletes
 * them in one batch. Each fetch method reloads every stored record and filters it in memory by
 * vendor, line of service or resource type, grouping results by namespace where a map is returned.
 * Apart from the manager, the only instance state is the set of data-service line-of-service
 * names, built once in the constructor and read when filtering per-category metadata.
 */
package com.vmware.pbm.capability.impl;

import com.google.common.collect.Lists;
import com.vmware.pbm.capability.SchemaService;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A service to provide operations related to capability schema.
 */
public class KvSchemaService implements SchemaService
{
    private static final Logger log = SPSLoggerFactory.getLogger(KvSchemaService.class);

    /**
     * Sole backing store; nothing is cached here, so every query sees the records as they stand in
     * persistence at call time.
     */
    private PersistenceManager     persistenceManager;
    /**
     * Holds the string form of every line-of-service enum value except PERSISTENCE; filled once in
     * the constructor and read only when fetchCapabilityMetadataPerCategory is called with
     * isDataService true.
     */
    private Set<String>            lineOfDataService  = new HashSet<>();

    public KvSchemaService(PersistenceManager persistenceManager)
    {
        this.persistenceManager = persistenceManager;
        for (LineOfServiceInfo.LineOfServiceEnum losEnum
             : LineOfServiceInfo.LineOfServiceEnum.values()) {
            // Every line of service except persistence counts as a data service
            if (!LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.equals(losEnum)) {
                // Stored via toString so it can be compared against the value a schema returns
                // from getLineOfService() during filtering.
                lineOfDataService.add(losEnum.toString());
            }
        }
    }

    @Override
    public void registerCapabilityMetadata(
            CapabilityProviderInfo providerInfo,
            CapabilityObjectMetadataInfo capabilityMetadata)
    {
        log.info("Registering capability metadata for providerInfo {}", providerInfo);

        VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = new VpCapabilityObjectMetadataInfo();

        // The provider UUID and schema ID set here are the same pair that
        // unregisterCapabilityMetadata and fetchCapabilityMetadataForProviderInfo later look up
        // by.
        vpCapObjMetadataInfo.setVpId(providerInfo.getProviderUuid());
        vpCapObjMetadataInfo.setSchemaId(providerInfo.getSchemaId());
        vpCapObjMetadataInfo.setCapabilityObjectMetadataInfo(capabilityMetadata);

        persistenceManager.insert(vpCapObjMetadataInfo);

        log.info("Successfully registered capability metadata for providerInfo {}", providerInfo);
    }

    @Override
    public void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo)
    {
        log.info("Unregistering capability metadata for providerInfo {}", providerInfo);

        // Every record stored under this UUID and schema ID pair is returned, so all of them are
        // removed together.
        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVos =
                persistenceManager.getVpCapabilityObjectMetadataInfo(
                        providerInfo.getProviderUuid(),
                        providerInfo.getSchemaId());

        delete(vpCapObjMetadataInfoVos);

        log.info("Successfully unregistered capability metadata for providerInfo {}", providerInfo);
    }

    private void delete(List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVos)
    {
        // A null or empty list makes no persistence call at all.
        if (vpCapObjMetadataInfoVos != null && vpCapObjMetadataInfoVos.size() > 0) {
            // The records are copied into a wildcard-typed list because Java generics are
            // invariant: a list of VersionedObject<VpCapabilityObjectMetadataInfo> cannot be
            // passed where a list of VersionedObject<? extends Serializable> is expected.
            List<VersionedObject<? extends Serializable>> voList = new ArrayList<>();
            for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetaInfoVo
                    : vpCapObjMetadataInfoVos) {
                voList.add(vpCapObjMetaInfoVo);
            }
            persistenceManager.delete(voList);
        }
    }

    /**
     * Removes all capability metadata
     *
     * @return true if successfully removed all capability metadata
     */
    @Override
    public boolean removeAllCapabilityMetadata()
    {
        log.info("Removing all capability metadata");

        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList =
                persistenceManager.getAllVpCapabilityObjectMetadataInfo();

        delete(vpCapObjMetadataInfoVoList);

        log.info("Successfully removed all capability metadata");
        // Returns true whenever delete returns normally; a failure can only surface as an
        // exception from the persistence layer.
        return true;
    }

    @Override
    public Map<String, ArrayList<CapabilityObjectSchema>> fetchCapabilitySchema(
            String vendorUuid, String[] lineOfService)
    {
        Map<String, ArrayList<CapabilityObjectSchema>> nsToSchemaMap = new HashMap<>();

        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList =
                persistenceManager.getAllVpCapabilityObjectMetadataInfo();

        // The filter array is turned into a set for lookups; it stays null when no filter is
        // given, and the condition below tests lineOfService for null first, so a null set is
        // never read.
        Set<String> losSet = lineOfService == null ? null : new HashSet<>(Arrays.asList(lineOfService));

        for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo
                : vpCapObjMetadataInfoVoList) {
            VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();
            CapabilityObjectSchema[] schemas = vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo()
                    .getCapabilitySchema();
            for (CapabilityObjectSchema schema : schemas) {
                String namespace = schema.getNamespaceInfo().getNamespace();
                LineOfServiceInfo losInfo = schema.getLineOfService();
                // A null vendorUuid matches any vendor, and a null or empty lineOfService matches
                // any line of service. Otherwise the schema must carry a line of service that is
                // in the set. For example, with lineOfService {"X"}, a schema whose
                // getLineOfService() returns null is dropped.
                if	((vendorUuid == null 
                        || vendorUuid.equals(schema.getVendorInfo().getVendorUuid()))
                        && (lineOfService == null || lineOfService.length <=0 
                        || (losInfo != null && losSet.contains(losInfo.getLineOfService())))) {
                    // Schemas are grouped by namespace, so schemas with the same namespace from
                    // different providers end up in one list; putting the list back after adding
                    // to it only matters for a newly created list.
                    ArrayList<CapabilityObjectSchema> schemaList = nsToSchemaMap.get(namespace);
        
                    if (schemaList == null) {
                        schemaList = new ArrayList<>();
                    }
                    schemaList.add(schema);
                    nsToSchemaMap.put(namespace, schemaList);
                }
            }
        }

        return nsToSchemaMap;
    }

    @Override
    public Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> fetchCapabilityMetadataPerCategory(
            ResourceType resourceType, String vendorUuid, boolean isDataService)
    {
        // A null resourceType leaves resourceTypeStr null, which turns off the resource-type
        // filter below.
        String resourceTypeStr = null;
        if (resourceType != null) {
            resourceTypeStr = resourceType.getResourceType();
        }

        Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> nsCapObjMetadataPerCatMap =
                new HashMap<>();

        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList =
                persistenceManager.getAllVpCapabilityObjectMetadataInfo();

        for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo
                : vpCapObjMetadataInfoVoList) {
            VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();

            // Whole records are skipped when their metadata's resource type differs, before any of
            // their schemas are examined.
            if  (resourceTypeStr != null &&
                    !resourceTypeStr.equals(
                            vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo().getResourceType())) {
                continue;
            }

            CapabilityObjectSchema[] schemas = vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo()
                    .getCapabilitySchema();
            for (CapabilityObjectSchema schema : schemas) {
                // With isDataService true, only schemas whose line of service is in
                // lineOfDataService pass, which means any line of service except PERSISTENCE;
                // schemas without a line of service are excluded. With false, every schema passes
                // this part. The vendor test works the same way as in fetchCapabilitySchema.
                if 	((!isDataService || (schema.getLineOfService() != null  
        	                && lineOfDataService.contains(schema.getLineOfService().getLineOfService())))
                        && (vendorUuid == null 
                        || vendorUuid.equals(schema.getVendorInfo().getVendorUuid()))) {
        			
                    // Each category of a matching schema is appended on its own to its namespace
                    // list, so categories from several schemas sharing a namespace are merged.
                    for (CapabilityObjectMetadataPerCategory capObjMetaPerCat :
                            schema.getCapabilityMetadataPerCategory()) {
                        String namespace = schema.getNamespaceInfo().getNamespace();
        				
                        ArrayList<CapabilityObjectMetadataPerCategory> capObjMetaPerCatList =
                                nsCapObjMetadataPerCatMap.get(namespace);

                        if (capObjMetaPerCatList == null) {
                            capObjMetaPerCatList = new ArrayList<>();
                        }

                        capObjMetaPerCatList.add(capObjMetaPerCat);
                        nsCapObjMetadataPerCatMap.put(namespace, capObjMetaPerCatList);
                    }
                }
            }
        }

        return nsCapObjMetadataPerCatMap;
    }

    @Override
    public List<ResourceType> fetchResourceTypes()
    {
        // The set removes duplicate resource types across providers; the order of the returned
        // list follows HashSet iteration and is not fixed.
        Set<String> resourceTypes = new HashSet<>();

        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList =
                persistenceManager.getAllVpCapabilityObjectMetadataInfo();

        for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo
                : vpCapObjMetadataInfoVoList) {
            VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();
            resourceTypes.add(vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo().getResourceType());
        }

        // With no stored records this returns null rather than an empty list, unlike the other
        // fetch methods, so callers must check for null.
        if (resourceTypes.size() == 0) {
            return null;
        }

        List<ResourceType> resTypes = new ArrayList<>();
        for (String resourceType : resourceTypes) {
            resTypes.add(new ResourceType(resourceType));
        }

        return resTypes;
    }

    @Override
    public List<CapabilityObjectMetadataInfo> fetchCapabilityMetadata(ResourceType resType)
    {
        List<CapabilityObjectMetadataInfo> capObjMetadataInfoList = new ArrayList<>();

        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList =
                persistenceManager.getAllVpCapabilityObjectMetadataInfo();

        for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo
                : vpCapObjMetadataInfoVoList) {
            VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();

            CapabilityObjectMetadataInfo capObjMetadataInfo =
                    vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo();

            // A null resType skips this test and returns the metadata of every stored record.
            if (resType != null &&
                    !resType.getResourceType().equals(capObjMetadataInfo.getResourceType())) {
                continue;
            }

            capObjMetadataInfoList.add(capObjMetadataInfo);
        }

        return capObjMetadataInfoList;
    }

    @Override
    public List<VpCapabilityObjectMetadataInfo> fetchCapabilityMetadataForProviderInfo(
            CapabilityProviderInfo providerInfo)
    {
        List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVos =
                persistenceManager.getVpCapabilityObjectMetadataInfo(
                        providerInfo.getProviderUuid(), providerInfo.getSchemaId());

        // The versioned objects for this provider pair are converted by
        // PersistenceManagerHelper.getVersionToObject, and the result is placed in a new
        // ArrayList.
        return Lists.newArrayList(PersistenceManagerHelper.getVersionToObject(vpCapObjMetadataInfoVos));
    }
}
