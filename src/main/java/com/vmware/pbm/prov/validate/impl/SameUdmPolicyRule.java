package com.vmware.pbm.prov.validate.impl;

import com.google.common.collect.ImmutableSet;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/*
 * SameUdmPolicyRule is responsible for ensuring that the replcation policies (UDM only) applied are same.
 *
 * For a combination of UDM and non-UDM policy
 * (which is basically a combination of UDM and storage replication components from two different vendors),
 * the validation fails, as such configurations are not supported.
 *
 */
public class SameUdmPolicyRule extends AbstractReplicationRule {

   private static final Logger log = SPSLoggerFactory
            .getLogger(SameUdmPolicyRule.class);

   private ProfileProcessor profileProcessor;

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this.profileProcessor = profileProcessor;
   }

   @Override
   public boolean shouldValidate(ValidationContext context) {
      return super.shouldValidate(context);
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      // Read profiles from context
      Map<String, SubProfile> replicationSubProfiles = context.getApplicableReplicationSubProfileMap();

      // Make a set of subProfiles
      Set<SubProfile> subProfiles = new HashSet<>(replicationSubProfiles.values());

      // Filter out and find out only UDM specific capability instances
      Set<String> udmComponentIds = new HashSet<>();

      // Flag to represent non-UDM policy
      boolean nonUdmReplication = false;

      // Cache for policy components
      Map<String, Profile> policyComponentCache = new HashMap<>(subProfiles.size());

      // Iterate through the sub profiles and collect the capability instances representing UDM policies
      for (SubProfile subProfile : subProfiles) {
         for (CapabilityInstance capInstance : subProfile.getCapabilityInstances()) {
            if (capInstance.hasDataServiceNamespace()) {
               // It's a data service based policy, so find out whether it's a udm-vp based replication
               String componentId = capInstance.getId();
               Profile policyComponent = policyComponentCache.get(componentId);
               if (policyComponent == null) {
                  // Cache miss - get the policy component info
                  policyComponent = getPolicyComponent(componentId);
                  policyComponentCache.put(componentId, policyComponent);
               }

               log.trace("Component {} line of service : {}",
                     componentId, policyComponent.getLineOfService());
               if (LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString().equals(policyComponent.getLineOfService())) {
                  // It's a replication policy, so check whether the capability instance belongs to Vendor Provider specific UDM namespace
                  SubProfile compSubProfile = policyComponent.getSubProfiles().get(0);
                  CapabilityInstance compCapInstance = compSubProfile.getCapabilityInstances().get(0);
                  if (compCapInstance.getNamespace().getValue().equals("com.vmware.vim.vasa.udmvp")) {
                     log.debug("Component {} is a UDM component", componentId);
                     udmComponentIds.add(componentId);
                     // Stops scanning this subprofile once a replication component is classified;
                     // later capability instances in it are not looked at.
                     break;
                  } else {
                     log.debug("Component {} is a non-UDM component", componentId);
                     nonUdmReplication = true;
                     break;
                  }
               }
            } else if (capInstance.isReplicationLineOfService(profileProcessor)) {
               // This is a non-udm custom policy
               log.debug("Custom replication property encountered : {}", capInstance.getPropertyInstances());
               nonUdmReplication = true;
            }
         }
      }

      // Nothing to validate without UDM components
      if (udmComponentIds.isEmpty()) {
         log.trace("No UDM policy specification available.");
         log.trace("So, UDM policy component validation is not applicable.");
         return;
      }

      if (nonUdmReplication) {
         String msg = "Found a combination of UDM and non-UDM policy references which is not a valid configuration";
         log.error(msg);
         throw new ValidationException(msg);
      }

      // Components are compared by id, so two references to the same UDM component pass.
      if (udmComponentIds.size() > 1) {
         log.error("All UDM policy components are not the same. Found multiple ids : {}", udmComponentIds);
         throw new ValidationException("All UDM policy components are not the same");
      }

      log.trace("UDM validation successfully passed!");
   }

   private Profile getPolicyComponent(String componentId) throws ValidationException {
      try {
         Set<String> profileSet = ImmutableSet.of(componentId);
         Map<String, Profile> profiles = profileProcessor.getProfileIdsToProfiles(profileSet);
         Profile policyComponent = profiles.get(componentId);

         if(policyComponent == null) {
            String msg = String.format("No policy component information retrieved for %s", componentId);
            log.error(msg);
            throw new ValidationException(msg);
         }

         return policyComponent;
      } catch (ValidationException e) {
         throw e;
      } catch (Exception e) {
         String msg = String.format("Unable to fetch the policy component information for %s", componentId);
         log.error(msg);
         // The original cause is only logged, not attached to the thrown exception.
         throw new ValidationException(msg);
      }
   }
}
