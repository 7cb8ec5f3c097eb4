/*
 * Reads entity association records from a key-value store through lookups inherited from
 * BasicKvProvider. Associations for a profile and entity type are found with a secondary-key
 * query. Associations for a VM's disks are found with a key-prefix scan on the VM key.
 */
package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.AssociationProvider;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.CommonConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PBM Association provider for retrieving association data corresponding to a
 * VM profile or VM disks.
 */
public class AssociationProviderImpl extends BasicKvProvider implements
      AssociationProvider {

   /**
    * Builds the KV storage association provider implementation.
    */
   public AssociationProviderImpl(String providerName) {
      // Association queries get their own page size from CommonConfiguration, while the other
      // providers here use the single-argument superclass constructor.
      super(providerName, CommonConfiguration.getDbQueryPageSizeOfAssociation());
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationData(
         final ProfileId profile, final String entityType) {
      List<VersionedObject<EntityAssociationData>> eaDataList =
            new ArrayList<VersionedObject<EntityAssociationData>>();
      Map<String, String> secondaryKeyValueMap =
            new HashMap<String, String>() {
               private static final long serialVersionUID = 1L;
               {
                  // entityObjectType is always a key. profileId is added only when both the
                  // profile and its unique id are non-null, so a null profile leaves the query
                  // constrained by entity type alone.
                  put("entityObjectType", entityType);
                  if (profile != null && profile.getUniqueId() != null) {
                     put("profileId", profile.getUniqueId());
                  }
               }
            };
      List<SecondaryEntry> seondaryKeys =
            PersistenceManagerHelper
                  .createSecondaryKeys(secondaryKeyValueMap);
      return getBySecondaryKeys(seondaryKeys);
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
         ServerObjectRef vmEntityRef) {
      List<VersionedObject<EntityAssociationData>> eaDataList =
            new ArrayList<VersionedObject<EntityAssociationData>>();
      List<VersionedObject<EntityAssociationData>> retList =
            getByPrefix(vmEntityRef.getKey() + ":");
      // The results are copied into a new list rather than returning the list from getByPrefix
      // directly.
      for (VersionedObject<EntityAssociationData> eaDataVo : retList) {
         eaDataList.add(eaDataVo);
      }
      return eaDataList;
   }
}
