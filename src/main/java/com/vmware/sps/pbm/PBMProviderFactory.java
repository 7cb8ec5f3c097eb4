/*
 * Registers four injected PBM providers (profile, compliance, placement hub finder, association)
 * with the process-local PBM service. Each provider arrives through its setter. spsInit then
 * builds a provider-info record for each provider from its managed-object reference and passes
 * info and provider to registerProvider, which calls PbmLocalService and logs the outcome. All
 * setters must run before spsInit, because each register step dereferences its field. A
 * registration failure is logged and rethrown, which stops the remaining steps.
 */
package com.vmware.sps.pbm;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBMProviderFactory {
   private static Log _logger = LogFactory.getLog(PBMProviderFactory.class);
   private ProfileProvider _profileProvider;
   private PlacementHubFinder _placementHubFinder;
   private ComplianceProvider _complianceProvider;
   private AssociationProvider _associationProvider;

   public void setPlacementHubFinder(PlacementHubFinder placementHubFinder) {
      this._placementHubFinder = placementHubFinder;
   }

   public void setProfileProvider(ProfileProvider profileProvider) {
      this._profileProvider = profileProvider;
   }

   public void setComplianceProvider(ComplianceProvider complianceProvider) {
      this._complianceProvider = complianceProvider;
   }

   public void setAssociationProvider(AssociationProvider associationProvider) {
      this._associationProvider = associationProvider;
   }

   /**
    * The order is fixed: profile, compliance, placement finder, association. An exception from any
    * step propagates at once, so the providers after the failing one stay unregistered.
    */
   public void spsInit() throws PBMFault {
      registerProfileProvider();
      registerComplianceProvider();
      registerPlacementFinder();
      registerAssociationProvider();
   }

   /**
    * All four register methods use this. A failure is logged with the provider's unique id and
    * rethrown unchanged, so the caller sees the original fault.
    */
   private void registerProvider(ProviderInfo providerInfo, Provider provider)
    throws InvalidArgument, PBMFault {
      try {
         PbmLocalService pbmLocalService = PbmLocalService.getInstance();
         pbmLocalService.registerLocalProvider(providerInfo, provider);
         _logger.info("Successfully registered provider: " + providerInfo.getUniqueId());
      } catch (InvalidArgument | PBMFault ex) {
         _logger.error("Failed to register provider " + providerInfo.getUniqueId()
          + " into PBM:", ex);
         throw ex;
      }
   }

   private void registerProfileProvider() throws PBMFault {
      ManagedObjectReference providerMoRef = _profileProvider._getRef();
      // The unique id is the implementation's class name and the namespace is "local". The
      // provider declares a single profile type, CapabilityBased.
      ProfileProviderInfo providerInfo = new ProfileProviderInfo(_profileProvider.getClass()
       .getName(), "local", "SPBM Profile Provider",
       new ProfileType[] {
          new ProfileType("CapabilityBased")
       }, providerMoRef);
      registerProvider(providerInfo, _profileProvider);
      _logger.info("Successfully registered profile provider to PBM.");
   }

   private void registerComplianceProvider() throws PBMFault {
      ManagedObjectReference providerMoRef = _complianceProvider._getRef();
      // The metadata says this provider checks ServerObjectRef entities against CapabilityBased
      // profiles, the same profile type the profile provider declares.
      AssociationMetadata metaData = new AssociationMetadata();
      metaData.setAssociableEntityType("ServerObjectRef");
      metaData.setAssociableProfileType("CapabilityBased");
      // The unique id here is a fixed string rather than getClass().getName(), so it does not vary
      // with the class of the injected compliance provider.
      ComplianceProviderInfo providerInfo =
                                            new ComplianceProviderInfo(
                                                  "com.vmware.sps.compliance.ComplianceProviderImpl",
                                                  "local",
                                                  "SPBM Compliance Provider for Entity",
                                                  metaData, providerMoRef);
      registerProvider(providerInfo, _complianceProvider);
   }
   
   /**
    * This method is public, so it can also be called outside spsInit. It still needs the finder to
    * be set first.
    */
   public void registerPlacementFinder() throws PBMFault {
      ManagedObjectReference finderMoRef = _placementHubFinder._getRef();
      // Besides class name, namespace, display name and reference, the finder is described by the
      // fixed "Storage" value and the datastore type from CommonVpxType.
      PlacementHubFinder.Info dsInfo = new PlacementHubFinder.Info(
                                                                   _placementHubFinder.getClass().getName(),
                                                                   "local",
                                                                   "SPBM Placement Hub Finder",
                                                                   
                                                                   "Storage", CommonVpxType.DATASTORE_TYPE,
                                                                   finderMoRef);
      registerProvider(dsInfo, _placementHubFinder);
      _logger.info("Successfully registered placement finder to PBM.");
   }

   public void registerAssociationProvider() throws PBMFault {
      ManagedObjectReference finderMoRef = _associationProvider._getRef();
      // The association provider info carries only id, namespace, display name and reference; no
      // association metadata is passed.
      AssociationProviderInfo info = new AssociationProviderInfo(
                                                                 _associationProvider.getClass().getName(),
                                                                 "local",
                                                                 "SPBM Association Provider",
                                                                 finderMoRef);
      registerProvider(info, _associationProvider);
      _logger.info("Successfully registered association provider to PBM.");
   }


}
