package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object of a profile provider, asked about the default profiles of placement hubs.
 */
public interface ProfileProvider extends Provider {

   /**
    * Completes when the profile may be the default profile of every hub; fails with the fault
    * that tells why not.
    */
   void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs,
         Future<Void> result);

   /**
    * The profiles, among the given ones, that may be the default profile of every hub.
    */
   void searchApplicableDefaultProfile(Profile[] profiles, PlacementHubInfo[] hubs,
         Future<Profile[]> result);

   /**
    * The content of the profile as it applies to objects placed on the hub.
    */
   void fetchContentForHub(ProfileId profileId, PlacementHub hub, Future<Profile> result);

   /**
    * The content of the profile as the storage of the hub takes it (a policy blob), or null when
    * this provider has none for it.
    */
   void fetchContentAsString(ProfileId profileId, PlacementHub hub,
         ReplicationSpec replicationSpec, KeyValue[] profileParams, Future<String> result);

   /**
    * The ids of the query service providers that publish this provider's profiles.
    */
   void queryAtomFeedQsProviderIds(Future<String[]> result);
}
