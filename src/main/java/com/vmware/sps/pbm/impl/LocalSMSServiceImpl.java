/*
 * Adapts the process-wide SmsLocalService singleton to the StorageService interface. The
 * constructor reads the system property sms.config and fetches the policy, storage and validation
 * managers from the singleton only when that property is set and non-empty. Otherwise those fields
 * stay null. Methods that need a manager check it for null and, if it is missing, log and throw
 * VASAServiceNotRunException. The provider, sync and listener methods call the singleton directly
 * whatever the property says. Because the property is read only in the constructor, it must be set
 * before an instance is built, and later changes do not affect that instance.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.fault.VASAServiceNotRunException;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderListener;
import com.vmware.vim.sms.provider.vasa.VasaListener;
import com.vmware.vim.sms.provider.vasa.validation.VasaProviderValidationManager;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import org.slf4j.Logger;

public class LocalSMSServiceImpl implements StorageService {
   /**
    * Static, so all instances share one logger.
    */
   private static Logger _logger = SPSLoggerFactory.getLogger(LocalSMSServiceImpl.class);
   /**
    * Stays null unless the constructor found sms.config set; every policy-manager method tests
    * this field before use.
    */
   private PolicyManager _smsPolicyManager = null;
   private StorageManager _smsStorageManager = null;
   private VasaProviderValidationManager _smsValidationManager = null;
   /**
    * The field initializer runs before the constructor body, so the singleton is available even
    * when sms.config is absent.
    */
   private SmsLocalService _smsLocalService = SmsLocalService.getInstance();

   @SuppressWarnings("deprecation")
   public LocalSMSServiceImpl() {
      // Read once here; the managers below are fetched only at construction time.
      String smsConfigFileName = System.getProperty("sms.config");
      // Both an unset property (null) and an empty string disable the managers.
      boolean runSms = smsConfigFileName != null && !smsConfigFileName.isEmpty();
      // All three managers are fetched under the same condition, so with sms.config absent none of
      // them is requested from the singleton.
      if (runSms) {
         // Get the VASA policy manager.
         this._smsPolicyManager = _smsLocalService.getPolicyManager();

         // Get the VASA storage manager.
         this._smsStorageManager = _smsLocalService.getStorageManager();

         // Get validation manager
         this._smsValidationManager = _smsLocalService.getValidationManager();
      }
   }

   // {@inheritDoc}
   @Override
   public ComplianceResult[] queryComplianceResult(final String containerId,
                                                   final ComplianceSubject[] subject,
                                                   final boolean skipRecompute) throws PBMFault {
      // Only the policy manager is checked here; the storage and validation managers play no part
      // in this method.
      if (this._smsPolicyManager != null){
         try {
            // This is the only delegating method that catches exceptions; the other policy-manager
            // calls let theirs propagate unchanged.
            return this._smsPolicyManager.queryComplianceResult(containerId, subject, skipRecompute);
         } catch (Exception ex) {
            _logger.error("Exception occurred during compliance calculation" + ex);
            // Any exception, checked or unchecked, is converted by ExceptionUtil into a PBMFault
            // before being rethrown, so callers see one fault type.
            throw ExceptionUtil.convertToFaultType(ex, PBMFault.class);
         }
      }else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   // {@inheritDoc}
   @Override
   public String fetchContent(final CapabilityBasedProfile profile, final ReplicationSpec replSpec,
                              final KeyValue[] profileParams)
         throws PBMFault {
      if (this._smsPolicyManager != null){
         // No wrapping here: whatever the policy manager throws reaches the caller as is.
         return this._smsPolicyManager.fetchContent(profile, replSpec, profileParams);
      }
      else{
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   // {@inheritDoc}
   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(final String[] resourceId) throws PBMFault {
      if (this._smsPolicyManager != null){
         return this._smsPolicyManager.queryCapabilityProfileForResource(resourceId);
      }else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   // {@inheritDoc}
   @Override
   public DatastoreSpaceStatistics[] spaceStatsForStorageContainer(final String containerId,
                                                                   final String[] capabilityProfileId
                                                                   ) throws PBMFault {
      if (this._smsPolicyManager != null){
         return this._smsPolicyManager.spaceStatsForStorageContainer(containerId, capabilityProfileId);
      }else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   // {@inheritDoc}
   @Override
   public String getLastSyncTimeUpdatedVp() {
      // Delegates to the singleton with no null guard, so this works even when sms.config was not
      // set at construction.
      return this._smsLocalService.getLastSyncTimeUpdatedVp();
   }

   // {@inheritDoc}
   @Override
   public String getUnregisteredVp() {
      return this._smsLocalService.getUnregisteredVp();
   }

   // {@inheritDoc}
   @Override
   public String getProviderNamespace(String providerId) {
      return this._smsLocalService.getProviderNamespace(providerId);
   }

   // {@inheritDoc}
   @Override
   public String getProviderVasaVersion(String providerId) {
      return this._smsLocalService.getProviderVasaVersion(providerId);
   }

   // {@inheritDoc}
   @Override
   public void addVasaListener(VasaListener listener) {
      // Listener registration goes to the shared singleton, so it is visible beyond this instance.
      this._smsLocalService.addVasaListener(listener);

   }

   // {@inheritDoc}
   @Override
   public void removeVasaListener(VasaListener listener) {
      this._smsLocalService.removeVasaListener(listener);
   }

   // {@inheritDoc}
   @Override
   public PolicyManager getPolicyManager() {
      // The getter throws instead of returning null, so a caller either gets a usable manager or
      // the VASAServiceNotRunException.
      if (this._smsPolicyManager != null){
         return this._smsPolicyManager;
      }else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   // {@inheritDoc}
   @Override
   public StorageManager getStorageManager() {
      // Same rule as getPolicyManager, applied to the storage manager fetched in the constructor.
      if (this._smsStorageManager != null){
         return this._smsStorageManager;
      }else {
         String msg = "The underlying VASA service is not running!";
         _logger.error(msg);
         throw new VASAServiceNotRunException(msg);
      }
   }

   // {@inheritDoc}
   @Override
   public void addProviderListener(ProviderListener listener) {
      // Unlike the manager getters, this does not depend on sms.config.
      this._smsLocalService.addProviderListener(listener);

   }

   // {@inheritDoc}
   @Override
   public VasaProviderValidationManager getValidationManager() {
      // Same throw-instead-of-null rule for the validation manager.
      if (this._smsValidationManager != null) {
         return this._smsValidationManager;
      } else {
         String msg = "The underlying VASA service is not running!";
         _logger.error(msg);
         throw new VASAServiceNotRunException(msg);
      }
   }
}
