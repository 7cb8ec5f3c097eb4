/*
 * Rejects a provisioning request when one of its policy associations passes any of the profile
 * parameter keys VSAN_AFFINITY_CANONICALID, VSAN_AFFINITYMANDATORY_CANONICALID or
 * VSAN_MIGRATEFORDECOM_CANONICALID to a profile that has no vSAN HostLocal rule. validate walks
 * the associations in the context and skips those that cannot trigger the check. It looks up each
 * remaining profile id in the context's id-to-profile map and asks ProfileUtils whether the rule
 * is present. The first failing association ends the walk with a ValidationException, and
 * shouldValidate opts in for every context.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.ProfileUtils;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.storage.common.CommonConstants;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Validator for vSAN HostLocal policy profile parameter.
 */
public class VsanHostLocalValidator implements PreProvisionValidator {

   private Logger log = SPSLoggerFactory.getLogger(VsanHostLocalValidator.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {

      // Domain profiles are looked up by the profile id carried in each defined spec, so this map
      // must hold every id that reaches the rule check below.
      Map<String, Profile> profileMap = context.getProfileIdToDomainProfile();

      for (PolicyAssociation policyAssociation :
              context.getEntityAssociations().getPolicyAssociations()) {
         ProfileSpec profileSpec = policyAssociation.getPolicySpec();

         // Only defined profile specs carry profile parameters; any other spec kind passes without
         // a check.
         if (!(profileSpec instanceof DefinedProfileSpec)) {
            continue;
         }

         DefinedProfileSpec definedProfileSpec = (DefinedProfileSpec) profileSpec;
         // A null or zero-length parameter array counts as empty here, so the stream below never
         // sees a null array.
         if (ArrayUtils.isEmpty(definedProfileSpec.getProfileParams())) {
            log.trace("Skip validation for association {} to {} since no profile parameter specified",
                    policyAssociation.getEntity(), definedProfileSpec.getProfileId());
            continue;
         }

         // Only the keys matter; duplicate keys are kept but do not change the contains checks.
         List<String> profileParamKeys =
                 Arrays.stream(definedProfileSpec.getProfileParams())
                         .map(e -> e.getKey())
                         .collect(Collectors.toList());

         // The rule check runs only if at least one of the three affinity-related keys is present,
         // e.g. a spec whose only parameter has some other key is skipped.
         if(!profileParamKeys.contains(CommonConstants.VSAN_AFFINITY_CANONICALID)
                  && !profileParamKeys.contains(CommonConstants.VSAN_AFFINITYMANDATORY_CANONICALID)
                  && !profileParamKeys.contains(CommonConstants.VSAN_MIGRATEFORDECOM_CANONICALID)) {
            log.trace("Skip validation for association {} to {} since no vsan affinity parameter specified",
                    policyAssociation.getEntity(), definedProfileSpec.getProfileId());
            continue;
         }

         Profile profile = profileMap.get(definedProfileSpec.getProfileId());
         // The profile is the one stored for this spec's id, so the parameters are judged against
         // the domain profile rather than against the spec itself.
         if (!ProfileUtils.hasVsanHostLocalRule(profile)) {
            String msg = String.format("Profile parameter specification for profile %s is invalid", definedProfileSpec.getProfileId());
            log.error(msg);
            throw new ValidationException(msg);
         }
         
         // Logged once per association that passes the rule check, not once for the whole call.
         log.debug("vSAN HostLocal validation succeeded");   
      }
   }

   @Override
   public boolean shouldValidate(ValidationContext context) {
      // No precondition is checked, so validate runs for every context and does its own
      // per-association filtering.
      return true;
   }
}
