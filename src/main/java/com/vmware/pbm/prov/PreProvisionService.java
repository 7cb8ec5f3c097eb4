package com.vmware.pbm.prov;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.capability.AssociatedPolicyCapabilities;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.EntityAssociations;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.exception.InvalidProfileException;

/**
 * Contract for the steps run on entity associations before provisioning: filling policy content,
 * resolving profiles for their hubs and checking the result against validation rules. Only the
 * signatures are defined here, so callers depend on the declared exceptions, not on any particular
 * implementation.
 */
public interface PreProvisionService {

   /**
    * Extract profile contents when there is a parameterized profile.
    *
    * @param ea
    *           entityAssociations
    */
   void extractParameterizedProfileContents(EntityAssociations ea);

   /**
    * Fill blobs in policy associations
    * @param ea entity associations
    */
   void fillPolicyBlobs(EntityAssociations ea);

   /**
    * Retrieve policy content for selected profile ID and policy hub ID
    *
    * @param profileId
    *           selected profile ID
    * @param policyHub
    *           selected policy hub
    * @param replcIds
    *           replication IDs
    * @param profileParameters
    *           parameters of parameterized profile, will be overwritten
    * @return policy content String
    * @throws Exception
    */
   String retrieveContentAsString(ProfileId profileId, PlacementHub policyHub, ReplicationSpec replcIds, KeyValue[] profileParameters)
         throws Exception;

   /**
    * Validate against virtual disks business rules
    * @param ea entity associations
    * @throws ValidationException rule fails
    * @throws InvalidArgument rule fails
    */
   void preProvisionValidate(EntityAssociations ea) throws ValidationException, InvalidArgument;

   /**
    * Process input EA for DRP.
    *
    * @param paIncoming
    */
   void processForDrp(EntityAssociations paIncoming);

   /**
    * Get the effective target profile for profile in spec and policy in hub
    * pair.
    *
    * @param pHub
    *           traget hub
    * @param ps
    *           profile spec
    * @return an effect profile with hub ID. all profile ID could be found in cache
    * @throws InvalidProfileException
    *           profile content blob is illegal
    */
   Profile getEffectiveTargetProfile(PlacementHub pHub, ProfileSpec ps) throws InvalidProfileException;

   /**
    * Find associatedPolicyCapabilities
    *
    * @param apcs
    *           input apcs
    * @param pp
    *           profileProcessor
    * @return an array of associatedPolicyCapabilities
    */
   AssociatedPolicyCapabilities[] findAssociatedPolicyCapabilities(
         AssociatedPolicyCapabilities[] apcs, ProfileProcessor pp);
}
