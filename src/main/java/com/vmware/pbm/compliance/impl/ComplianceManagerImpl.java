/*
 * Exposes the compliance manager managed object. It has a fixed reference whose type is the WSDL
 * name registered for the ComplianceManager binding and whose value is a constant. It also reports
 * a single query-service id for its feed, built from the "compliance" subsystem with no further
 * qualifier.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * The compliance manager managed object of the service instance.
 */
public class ComplianceManagerImpl implements ComplianceManager {
   private static final String QS_SUBSYSTEM = "compliance";

   /**
    * Filled in once by the constructor, and _getRef hands out this same object on every call.
    */
   private final ManagedObjectReference _moRef = new ManagedObjectReference();

   public ComplianceManagerImpl() {
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ComplianceManager.class)
            .getWsdlName());
      _moRef.setValue("ComplianceManager");
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * One feed publishes the compliance results of this server.
    */
   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> result) {
      result.set(new String[] { QsUtils.buildQueryServiceId(QS_SUBSYSTEM, null) });
   }
}
