/*
 * Spring component whose container injects the persistence manager, compliance store, FCD manager
 * and VC query; plain getters hand these beans to upgraders built with new, such as
 * ComplianceUpgrader65, which cannot be autowired themselves.
 */
package com.vmware.pbm.upgrade;

import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.vim.storage.common.vc.VcQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpgradeBeanProvider {

   @Autowired
   private PersistenceManager persistenceManager;
   @Autowired
   private ComplianceStore complianceStore;
   @Autowired
   private FcdManager fcdManager;
   /**
    * Package-private unlike the other fields, yet still injected and returned by getVcQuery.
    */
   @Autowired
   VcQuery vcQuery;

   public PersistenceManager getPersistenceManager() {
      return persistenceManager;
   }

   public ComplianceStore getComplianceStore() {
      return complianceStore;
   }

   public FcdManager getFcdManager() {
      return fcdManager;
   }

   public VcQuery getVcQuery() {
      return vcQuery;
   }
}
