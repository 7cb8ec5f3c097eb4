/*
 * Serves the configured profile providers under one fixed managed object reference; the
 * constructor copies the provider list and builds the reference once, and both stay unchanged
 * afterwards.
 */
package com.vmware.pbm.profile.impl;

import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of the profile providers the service is configured with.
 */
public class ProfileProviderRegistryImpl implements ProfileProviderRegistryService {
   private final ManagedObjectReference _moRef = new ManagedObjectReference();
   private final List<ProfileProviderInfo> _providerInfos;

   public ProfileProviderRegistryImpl(List<ProfileProviderInfo> providerInfos) {
      // Copying means later changes to the caller's list never reach the registry; a null list
      // fails here.
      _providerInfos = new ArrayList<>(providerInfos);
      // The reference type is the WSDL name that the VMODL type map gives for
      // ProfileProviderRegistry.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ProfileProviderRegistry.class)
            .getWsdlName());
      // A constant value, so every instance returns an equal reference.
      _moRef.setValue("profileProviderRegistry");
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * A new list of the providers, in the order they were configured.
    */
   @Override
   public List<ProfileProviderInfo> fetchProviderInfo() {
      return new ArrayList<>(_providerInfos);
   }
}
