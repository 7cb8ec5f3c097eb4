/*
 * Collects the compliance results for one profile from rollup compliance records held in a
 * key-value store. Every rollup record is paged in through the inherited BasicKvProvider call.
 * Each nested ComplianceResult whose profile unique id equals the given id is copied out, so the
 * work grows with the total number of stored results, not the number of matches.
 */
package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.RollupComplianceResultProvider;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A PBM compliance result provider for retrieving compliance result data
 * corresponding to an entity.
 */
public class RollupComplianceResultProviderImpl extends BasicKvProvider
      implements
         RollupComplianceResultProvider {

   /**
    * Builds the KV storage compliance result provider implementation.
    */
   public RollupComplianceResultProviderImpl(String providerName) {
      super(providerName);
   }

   @Override
   public List<ComplianceResult> getComplianceResultsByProfileId(String profileId) {

      List<VersionedObject<RollupComplianceResult>> rollupComplianceResultObjects =
            getAllByPagination();

      List<ComplianceResult> resultList = new ArrayList<ComplianceResult>();

      // Output order follows the rollups in paging order, then each rollup's array order.
      for (VersionedObject<RollupComplianceResult> rollupComplianceResultObject : rollupComplianceResultObjects) {
         RollupComplianceResult rollup =
               rollupComplianceResultObject.getValue();
         ComplianceResult[] complianceResults = rollup.getResult();

         // A rollup without a result array contributes nothing, and results with a null profile
         // are skipped. An empty list, never null, is returned when nothing matches.
         if (complianceResults != null) {
            for (ComplianceResult complianceResult : complianceResults) {
               ProfileId profile = complianceResult.getProfile();
               if (profile != null && profile.getUniqueId().equals(profileId)) {
                  resultList.add(complianceResult);
               }
            }
         }
      }
      return resultList;
   }
}
