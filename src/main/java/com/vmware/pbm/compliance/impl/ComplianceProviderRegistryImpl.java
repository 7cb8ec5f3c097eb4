/*
 * Keeps an in-memory registry of compliance provider descriptions, keyed by each provider's unique
 * id, and exposes it under a fixed managed object reference. Registering and unregistering report
 * their outcome through the supplied Future instead of throwing to the caller. The fetch call
 * filters the registered entries by entity type and profile type and returns them in a new list.
 * The map is concurrent, so these calls may run on different threads without outside locking.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceProviderRegistryService;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ComplianceProviderRegistryImpl implements ComplianceProviderRegistryService {
   private static Logger _log = SPSLoggerFactory.getLogger(ComplianceProviderRegistryImpl.class);
   private final ManagedObjectReference _moRef;

   /**
    * Concurrent map from provider unique id to its info. Registering an id that is already present
    * replaces the earlier entry.
    */
   private Map<String, ComplianceProviderInfo> _providerInfoMap;

   public ComplianceProviderRegistryImpl() {
      _providerInfoMap = new ConcurrentHashMap<String, ComplianceProviderInfo>();
      _moRef = new ManagedObjectReference();
      // The reference type is the WSDL name of the ComplianceProviderRegistry binding type and the
      // value is a fixed string, so every instance yields an equal reference.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ComplianceProviderRegistry.class).getWsdlName());
      _moRef.setValue("complianceProviderRegistry");
   }

   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void registerComplianceProvider(ComplianceProviderInfo providerInfo, Future<Void> future) {
      registerProvider(providerInfo, future);
   }

   private void registerProvider(ComplianceProviderInfo providerInfo, Future<Void> future) {
      try {
         if (providerInfo == null) {
            throw ExceptionUtil.createInvalidArgumentException("Invalid argument: providerInfo is null.", "providerInfo");
         }
         // A null unique id also fails here, because ConcurrentHashMap rejects null keys. That
         // exception is caught below and handed to the future, the same as a null argument.
         this._providerInfoMap.put(providerInfo.getUniqueId(), providerInfo);
         future.set();
      } catch (Exception e) {
         _log.error("Error in registerComplianceProvider. providerInfo: {}", providerInfo, e);
         // Any failure completes the future exceptionally instead of propagating to the caller.
         ExceptionUtil.setFutureException(e, future);
      }
   }

   @Override
   public void unregisterComplianceProvider(String providerUid, Future<Void> future) {
      unregisterProvider(providerUid, future);
   }

   private void unregisterProvider(String providerUid, Future<Void> future) {
      try {
         if (providerUid == null) {
            throw ExceptionUtil.createInvalidArgumentException("providerUid is null", "providerUid");
         }

         // An unknown id is not silently ignored: it completes the future with a NotFound fault. A
         // known id is removed and the future completes normally.
         ComplianceProviderInfo providerInfo = _providerInfoMap.get(providerUid);
         if (providerInfo != null) {
            _providerInfoMap.remove(providerUid);
            future.set();
         } else {
            _log.info("Compliance provider does not exist, id = {} ", providerUid);
            NotFound fault = new NotFound();
            fault.setMessage("ComplianceProvider not found, id = " + providerUid);
            future.setException(fault);
         }
      } catch (Exception e) {
         _log.error("Exception occurred.  providerUid: {}", providerUid, e);
         ExceptionUtil.setFutureException(e, future);
      }
   }

   @Override
   public List<ComplianceProviderInfo> fetchComplianceProviderInfo(String associableEntityType, String associableProfileType) {
      return fetchProviderInfo(associableEntityType, associableProfileType);
   }

   /**
    * A null filter argument matches every provider. For example, entity type "X" with a null
    * profile type returns each provider whose metadata entity type equals "X", whatever its
    * profile type.
    */
   private List<ComplianceProviderInfo> fetchProviderInfo(String associableEntityType, String associableProfileType) {
      List<ComplianceProviderInfo> providerInfos = new ArrayList<ComplianceProviderInfo>();
      for (ComplianceProviderInfo providerInfo : _providerInfoMap.values()) {
         if ((associableEntityType == null || providerInfo.getMetadata().getAssociableEntityType()
                  .equals(associableEntityType))
            && (associableProfileType == null || providerInfo.getMetadata().getAssociableProfileType()
                     .equals(associableProfileType))) {
            providerInfos.add(providerInfo);
         }
      }
      return providerInfos;
   }
}
