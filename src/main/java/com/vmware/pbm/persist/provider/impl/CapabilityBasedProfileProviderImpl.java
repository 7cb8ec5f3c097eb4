/*
 * Looks up capability-based profiles stored in a key-value store, using the paginated queries
 * inherited from BasicKvProvider. Category queries use a secondary-key lookup and are then
 * narrowed in memory by resource type. Name queries use a name secondary key unless the name
 * contains a quote or backslash; then every profile is paged in and compared one by one. A missing
 * name match is reported as null in both paths.
 */
package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.CapabilityBasedProfileProvider;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A PBM Profile provider for obtaining Capability Based profile details.
 */
public class CapabilityBasedProfileProviderImpl extends BasicKvProvider
      implements
         CapabilityBasedProfileProvider {

   /**
    * Builds the KV storage profile provider implementation.
    */
   public CapabilityBasedProfileProviderImpl(String providerName) {
      super(providerName);
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>>
         getProfileByResourceTypeProfileCategory(
               final ResourceType resourceType,
               final String profileCategory) {

      Map<String, String> secondaryKeyValueMap = new HashMap<String, String>() {

         private static final long serialVersionUID = 1L;
         {
            // Only the category goes into the secondary keys, and resource type is applied
            // afterwards as a stream filter.
            put("profileCategory", profileCategory);
         }
      };
      List<VersionedObject<CapabilityBasedProfile>> cbpObjects =
            getByPaginationAndSecondaryKeys(PersistenceManagerHelper
                  .createSecondaryKeys(secondaryKeyValueMap));
      // A null resource type returns the category matches unfiltered. Otherwise a profile is kept
      // when the toString forms of the two resource types are equal, so the comparison does not
      // use equals.
      return resourceType == null ? cbpObjects : cbpObjects
            .stream()
            .filter(cpb -> cpb.getValue().getResourceType().toString()
                  .equals(resourceType.toString()))
            .collect(Collectors.toList());
   }

   @Override
   public VersionedObject<CapabilityBasedProfile> getProfileByProfileName(
         final String profileName) {
      if (profileName.contains("\"") || profileName.contains("\\")) {
         // Names with quotes or backslashes are matched by scanning all profiles
         List<VersionedObject<CapabilityBasedProfile>> cbpObjects =
               getAllByPagination();

         for (VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects) {
            // The comparison is exact and case-sensitive, and the first match in paging order
            // wins. Null comes back only after every stored profile has been checked.
            if (cbpObject.getValue().getName().equals(profileName)) {
               return cbpObject;
            }
         }
         return null;
      } else {
         Map<String, String> secondaryKeyValueMap = new HashMap<String, String>() {

            private static final long serialVersionUID = 1L;
            {
               put("name", profileName);
            }
         };
         List<VersionedObject<CapabilityBasedProfile>> cbpObjects =
               getByPaginationAndSecondaryKeys(PersistenceManagerHelper
                     .createSecondaryKeys(secondaryKeyValueMap));
         // If several profiles come back for the name key, only the first one is used. An empty
         // result maps to null, the same as in the scan branch.
         return cbpObjects.isEmpty() ? null : cbpObjects.get(0);
      }
   }

}
