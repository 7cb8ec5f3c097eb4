package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.fault.LegacyHubsNotSupported;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;
import java.util.Map;

/**
 * The default requirement profile of each placement hub (datastore): assigning, querying,
 * validating and cleaning up the stored hub-to-profile entries.
 */
public interface DefaultProfileService {

   /**
    * Asks every registered profile provider whether the profile may be the default of the hubs.
    */
   void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs)
      throws InvalidArgument, PBMFault;

   /**
    * Makes the profile the default profile of the hubs, replacing their earlier default.
    */
   void assignDefaultRequirementProfile(CapabilityBasedProfile profile, PlacementHub[] hubs)
      throws InvalidArgument, LegacyHubsNotSupported, NonExistentHubs, PBMFault;

   /**
    * The hubs grouped by the id of their default profile; hubs that are not object storage are
    * grouped under the null key.
    */
   Map<String, List<PlacementHub>> queryDefaultRequirementProfiles(PlacementHub[] hubs)
      throws InvalidArgument, LegacyHubsNotSupported, NonExistentHubs, PBMFault;

   /**
    * The hubs, still in the inventory, whose default profile is the given one.
    */
   PlacementHub[] getAssignedHubs(ProfileId profileId) throws ProfileStorageFault;

   /**
    * Removes the entries of hubs that are no longer in the inventory.
    */
   void deleteStaleEntries() throws ProfileStorageFault;

   /**
    * The profiles, among the given ones, that the providers accept as default of the hubs.
    */
   Profile[] searchApplicableDefaultProfile(Profile[] profiles, PlacementHub[] hubs)
      throws InvalidArgument, NonExistentHubs, LegacyHubsNotSupported, PBMFault, Exception;

   /**
    * Checks that the hubs are existing datastores and gives each one with its datastore type.
    */
   List<PlacementHubInfo> validatePlacementHubs(PlacementHub[] hubs)
      throws InvalidArgument, NonExistentHubs;
}
