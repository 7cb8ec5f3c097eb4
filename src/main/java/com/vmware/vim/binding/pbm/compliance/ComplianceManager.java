package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that checks and reports the compliance of entities with their profiles.
 */
public interface ComplianceManager extends ManagedObject {

   /**
    * The ids of the query service providers that publish the compliance results.
    */
   void queryAtomFeedQsProviderIds(Future<String[]> result);
}
