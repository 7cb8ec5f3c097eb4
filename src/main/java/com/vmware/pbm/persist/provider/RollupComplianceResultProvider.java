package com.vmware.pbm.persist.provider;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.kv.KvProvider;

import java.util.List;

/**
 * Key-value provider of rollup compliance results.
 */
public interface RollupComplianceResultProvider extends KvProvider {

   /**
    * The compliance results, out of all rollups, that are for the given profile id.
    */
   List<ComplianceResult> getComplianceResultsByProfileId(String profileId);
}
