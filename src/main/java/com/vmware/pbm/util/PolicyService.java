package com.vmware.pbm.util;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * Callers use this through PolicyServiceImpl, which forwards each call to a profile provider that
 * implements this interface.
 */
public interface PolicyService {
   /**
    * Given SubProfile, validate its capability expression and infer its endpoint provider ID (aka
    * resource-provider ID) and/or datastore category (aka policy namespace)
    *
    * @param subProfile
    * @return SubProfileOwnerData with following post condition:
    *         Both Provider ID and Policy Namespace could be null. If both are provided, they should
    *         map to same line of service.
    */
   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
         SubProfileCapabilityConstraints.SubProfile subProfile)
         throws InvalidArgument;

   /**
    * @param capInstance
    * @return whether a capability instance is a VAIO capability
    */
   boolean isVaioCapability(CapabilityInstance capInstance);

   /**
    * @param schemaNamespace
    * @return line of service url if available for given {@code schemaNamespace} or else null
    */
   public String getLineOfService(final String schemaNamespace);

   /**
    * @param validationContext
    * @return no validation error implies preProvisionValidate is successful.
    * @throws ValidationException if the given context is invalid for provisioning VM or VMDK
    */
   void preProvisionValidate(ValidationContext validationContext) throws ValidationException,
         InvalidArgument;
}
