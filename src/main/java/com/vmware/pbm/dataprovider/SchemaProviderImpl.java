/*
 * Publishes the data-provider schema. get builds a SchemaInfo describing two resource models,
 * storage profiles and per-cluster profile capacity, and hands it to the caller's async context.
 * Each model comes from its own helper. The helper creates one PropertyInfo per property, sets its
 * filterable flag and, for most, a type, and keys it by the property name string from Constants.
 * No state is shared between calls: every call builds a fresh schema and fresh property maps.
 */
package com.vmware.pbm.dataprovider;

import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.cis.data.provider.metadata.SchemaTypes.ModelInfo;
import com.vmware.cis.data.provider.metadata.SchemaTypes.PropertyInfo;
import com.vmware.cis.data.provider.metadata.SchemaTypes.PropertyInfo.PropertyType;
import com.vmware.cis.data.provider.metadata.SchemaTypes.SchemaInfo;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Features;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <code>SchemaProviderImpl</code> implements
 * {@link com.vmware.cis.data.provider.metadata.SchemaProvider} stub interface
 * Provides schema i.e. all the information required by fetch and list dataproviders
 */
public class SchemaProviderImpl implements SchemaProvider {

   private final static Logger log = SPSLoggerFactory.getLogger(SchemaProviderImpl.class);

   @Override
   public void get(AsyncContext<SchemaInfo> asyncContext) {

      // The SchemaInfo is created before the feature check so that a result exists on both
      // branches, even when the feature is off.
      SchemaInfo schemaInfo = new SchemaInfo();
      // With the pbmDataProvider feature disabled, the schema is returned with no models set, so
      // no model is advertised.
      if (Features.isEnabled("pbmDataProvider")) {
         Map<String, ModelInfo> models = new HashMap<String, ModelInfo>();
         // Models are keyed by their Constants name strings, e.g.
         // "com.vmware.api.pbm.profile.StorageProfile"; putting an equal key twice would keep only
         // the later ModelInfo.
         models.put(Constants.RESOURCE_MODEL_PROFILE.getValue(), getProfileModelInfo());
         models.put(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue(),
               getProfileCapacityForClusterModelInfo());
         log.debug("Supported Models: {}", models);
         schemaInfo.setModels(models);
      }
      // setResult completes the asynchronous call; it runs whether or not the feature is enabled,
      // so the caller always gets a response.
      asyncContext.setResult(schemaInfo);
   }

   /**
    * Provide properties associated with Profile Model in Schema Provider
    *
    * @return {@link ModelInfo} containing properties of Profile Model
    */
   private ModelInfo getProfileModelInfo() {
      // The "@modelKey" (ID) and "@type" (STRING) entries are built the same way in both helpers
      // and are filterable in each model.
      PropertyInfo modelKey = new PropertyInfo();
      modelKey.setFilterable(true);
      modelKey.setType(PropertyType.ID);

      PropertyInfo typeKey = new PropertyInfo();
      typeKey.setFilterable(true);
      typeKey.setType(PropertyType.STRING);

      PropertyInfo profId = new PropertyInfo();
      profId.setFilterable(true);
      profId.setType(PropertyType.ID);

      PropertyInfo profName = new PropertyInfo();
      profName.setFilterable(true);
      profName.setType(PropertyType.STRING);

      PropertyInfo profDesc = new PropertyInfo();
      // Description and the creation and last-updated timestamps are typed STRING and marked not
      // filterable.
      profDesc.setFilterable(false);
      profDesc.setType(PropertyType.STRING);

      PropertyInfo profCreationTime = new PropertyInfo();
      profCreationTime.setFilterable(false);
      profCreationTime.setType(PropertyType.STRING);

      PropertyInfo profLastUpdatedTime = new PropertyInfo();
      profLastUpdatedTime.setFilterable(false);
      profLastUpdatedTime.setType(PropertyType.STRING);

      PropertyInfo subProfiles = new PropertyInfo();
      subProfiles.setFilterable(false);

      PropertyInfo profGenId = new PropertyInfo();
      profGenId.setFilterable(false);
      // generationId is the only property typed LONG; it is marked not filterable.
      profGenId.setType(PropertyType.LONG);

      PropertyInfo systemCreatedProfType = new PropertyInfo();
      // systemCreatedProfileType is filterable, alongside the profile id and name.
      systemCreatedProfType.setFilterable(true);
      systemCreatedProfType.setType(PropertyType.STRING);

      // Keys are the Constants property names, e.g. "profileId" or "subProfiles"; putting the same
      // key twice would keep only the last PropertyInfo.
      Map<String, PropertyInfo> profileProperties = new HashMap<String, PropertyInfo>();
      profileProperties.put(Constants.MODEL_KEY_PROPERTY.getValue(), modelKey);
      profileProperties.put(Constants.TYPE_PROPERTY.getValue(), typeKey);
      profileProperties.put(Constants.PROPERTY_PROFILE_ID.getValue(), profId);
      profileProperties.put(Constants.PROPERTY_PROFILE_NAME.getValue(), profName);
      profileProperties.put(Constants.PROPERTY_PROFILE_DESC.getValue(), profDesc);
      profileProperties.put(Constants.PROPERTY_PROFILE_CREATION_TIME.getValue(),
            profCreationTime);
      profileProperties.put(Constants.PROPERTY_PROFILE_LASTUPDATED_TIME.getValue(),
            profLastUpdatedTime);
      profileProperties.put(Constants.PROPERTY_PROFILE_SUB_PROFILES.getValue(),
            subProfiles);
      profileProperties.put(Constants.PROPERTY_PROFILE_GENERATIONID.getValue(),
            profGenId);
      profileProperties.put(Constants.PROPERTY_SYSTEM_CREATED_PROFILE_TYPE.getValue(),
            systemCreatedProfType);

      ModelInfo profileProperty = new ModelInfo();
      profileProperty.setProperties(profileProperties);
      return profileProperty;
   }

   /**
    * Provide properties associated with
    * Profile CapacityInfo for Cluster Model in Schema Provider
    *
    * @return {@link ModelInfo} containing properties of
    *          Profile CapacityInfo for Cluster Model
    */
   private ModelInfo getProfileCapacityForClusterModelInfo() {
      // The capacity model repeats the common model-key and type entries, built as in the profile
      // model.
      PropertyInfo modelKey = new PropertyInfo();
      modelKey.setFilterable(true);
      modelKey.setType(PropertyType.ID);

      PropertyInfo typeKey = new PropertyInfo();
      typeKey.setFilterable(true);
      typeKey.setType(PropertyType.STRING);

      PropertyInfo clusterIdToProfileId = new PropertyInfo();
      clusterIdToProfileId.setFilterable(true);
      // clusterIdToProfileId is typed ID and filterable, in addition to the separate clusterId and
      // profileId entries.
      clusterIdToProfileId.setType(PropertyType.ID);

      PropertyInfo clusterId = new PropertyInfo();
      clusterId.setFilterable(true);
      clusterId.setType(PropertyType.ID);

      PropertyInfo profId = new PropertyInfo();
      profId.setFilterable(true);
      profId.setType(PropertyType.ID);

      PropertyInfo profName = new PropertyInfo();
      profName.setFilterable(true);
      profName.setType(PropertyType.STRING);

      PropertyInfo totalCapacity = new PropertyInfo();
      // Total capacity, total free capacity and datastores are all marked not filterable.
      totalCapacity.setFilterable(false);

      PropertyInfo totalFreeCapacity = new PropertyInfo();
      totalFreeCapacity.setFilterable(false);

      PropertyInfo datastores = new PropertyInfo();
      datastores.setFilterable(false);

      // The profileId and profileName keys are the same strings used in the profile model, so both
      // models expose them under identical names.
      Map<String, PropertyInfo> profileCapacityForClusterProperties = new HashMap<String, PropertyInfo>();
      profileCapacityForClusterProperties.put(Constants.MODEL_KEY_PROPERTY.getValue(), modelKey);
      profileCapacityForClusterProperties.put(Constants.TYPE_PROPERTY.getValue(), typeKey);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_CLUSTER_ID_TO_PROFILE_ID.getValue(), clusterIdToProfileId);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_CLUSTER_ID.getValue(), clusterId);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_PROFILE_ID.getValue(), profId);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_PROFILE_NAME.getValue(), profName);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_TOTAL_CAPACITY.getValue(), totalCapacity);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_TOTAL_FREE_CAPACITY.getValue(), totalFreeCapacity);
      profileCapacityForClusterProperties.put(Constants.PROPERTY_DATASTORE_CAPACITY_INFO.getValue(), datastores);

      // The returned ModelInfo carries only this property map; get stores it under the capacity
      // model name.
      ModelInfo profileCapacityForClusterProperty = new ModelInfo();
      profileCapacityForClusterProperty.setProperties(profileCapacityForClusterProperties);
      return profileCapacityForClusterProperty;
   }
}
