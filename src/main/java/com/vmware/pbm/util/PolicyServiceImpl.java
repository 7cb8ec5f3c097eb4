/*
 * Implements PolicyService by forwarding every call to a profile provider found lazily on first
 * use. initialize() fetches the registered providers, retrieves each one as a managed object from
 * its location URI, and keeps the first that is both a PolicyService and a ProfileProviderImpl.
 * Each public method calls initialize() before delegating.
 */
package com.vmware.pbm.util;

import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.pbm.impl.ProfileProviderImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

/**
 * PolicyService that delegates to the registered profile provider
 * implementing {@link PolicyService}
 */
public class PolicyServiceImpl implements PolicyService {
   private static final Logger _log = SPSLoggerFactory.getLogger(PolicyServiceImpl.class);

   /**
    * Volatile so that threads reading it outside the lock in initialize() see a fully published
    * reference.
    */
   private volatile PolicyService _policyService = null;

   private ProfileProviderRegistryService _profileProviderReg = null;

   /**
    * PolicyServiceImpl instance will delegate PolicyService method calls to plugged in profile
    * providers
    */
   public PolicyServiceImpl(ProfileProviderRegistryService profileProviderReg) {
      this._profileProviderReg = profileProviderReg;
   }

   private void initialize() {
      // Double-checked locking: after the first success, calls skip the monitor; concurrent first
      // calls resolve the provider only once.
      if (_policyService == null) {
         synchronized (this) {
            if (_policyService == null) {
               List<ProfileProviderInfo> providers = _profileProviderReg.fetchProviderInfo();
               ProfileProvider profProv = null;

               for (ProfileProviderInfo provider : providers) {
                  ManagedObjectReference providerRef = provider.getProvider();
                  try {
                     // A malformed location URI or a failed retrieval for any provider aborts the
                     // whole search, even if a later provider would have matched.
                     profProv = PBMUtils.retrieveManagedObject(
                           new URI(provider.getLocation()), ProfileProvider.class, providerRef);
                  } catch (Exception e) {
                     throw new RuntimeException("Could not retrieve profile provider!!!", e);
                  }
                  if (profProv instanceof PolicyService && profProv instanceof ProfileProviderImpl) {
                     _policyService = (PolicyService) profProv;
                     break;
                  }
               }

               // A failed search leaves the field null, so the next call runs the search again.
               if (_policyService == null) {
                  throw new RuntimeException("Could not find PolicyValidator!!!");
               }
            }
         }
      }
   }

   @Override
   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
         SubProfileCapabilityConstraints.SubProfile subProfile)
         throws InvalidArgument {
      initialize();
      return _policyService.validateSubProfileAndGetOwnerInfo(subProfile);
   }

   @Override
   public boolean isVaioCapability(CapabilityInstance capInstance) {
      initialize();
      return _policyService.isVaioCapability(capInstance);
   }

   @Override
   public String getLineOfService(final String schemaNamespace) throws InvalidArgument {
      initialize();
      String los = _policyService.getLineOfService(schemaNamespace);
      // Logged at debug level; a null result is logged as-is and returned unchanged.
      _log.debug("Line of service of schema namespace {} is {}", schemaNamespace, los);
      return los;
   }

   @Override
   public void preProvisionValidate(final ValidationContext context) throws ValidationException,
         InvalidArgument {
      initialize();
      _policyService.preProvisionValidate(context);
   }
}
