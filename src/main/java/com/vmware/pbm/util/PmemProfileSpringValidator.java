/*
 * Validates a list of domain subprofiles as a PMem policy, but only if some subprofile holds a
 * PMem capability. The public validate(List) runs Spring's invokeValidator on this object, which
 * calls the Errors-based validate. That method records two kinds of problem: the subprofile count,
 * and the capability rules checked in checkViolations. Non-PMem capabilities are classified
 * through the injected PolicyService. All recorded errors are then joined, one per line, into a
 * single InvalidArgument exception.
 */
package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 *
 * Given a List<SubProfile>, this will validate if it is a valid PMem profile
 */
class PmemProfileSpringValidator implements Validator {

   /**
    * A PMem profile needs exactly one subprofile holding exactly one PMem capability; any other
    * count is recorded as an error.
    */
   protected static final int EXPECTED_NUMBER_OF_SUBPROFILES = 1;
   protected static final int EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS = 1;

   protected static final Set<String> ioFiltersDSP = ImmutableSet.of(
         "com.vmware.storageprofile.dataservice", "IOFilter");

   /**
    * Categories a PMem subprofile may contain: the PMem namespace value plus the two I/O-filter
    * data-service strings.
    */
   protected static final Set<String> allowedCategories = ImmutableSet.<String>builder()
         .add(Namespace.PMEM_NS.getValue())
         .addAll(ioFiltersDSP)
         .build();

   private static final String PMEM_SUB_PROFILES = "PMemSubProfiles";

   private final Logger log = SPSLoggerFactory.getLogger(this.getClass());
   private final PolicyService policyService;

   protected PmemProfileSpringValidator(PolicyService policyService) {
      this.policyService = policyService;
   }

   @Override
   public boolean supports(final Class<?> clazz) {
      // Only the List type is checked here; the element type is checked later by the typed-list
      // assertion in validate.
      return List.class.isAssignableFrom(clazz);
   }

   /**
    * A null subprofile counts as not PMem; otherwise the check delegates to PMEM_NS.any over the
    * subprofile's capability instances.
    */
   private static final Predicate<SubProfile> subProfileContainsPmem = new Predicate<SubProfile>() {
      public boolean apply(final SubProfile subProfile) {
         if (subProfile == null) {
            return false;
         }

         return Namespace.PMEM_NS.any(subProfile.getCapabilityInstances());
      };
   };

   /**
    * Validate. Check if subprofiles contains PMEM and if they do then validate the
    * profile. Else skip validations for PMEM profile
    *
    * @param pmemSubProfiles List of subprofiles
    */
   public void validate(List<SubProfile> pmemSubProfiles) {
      Preconditions.checkNotNull(pmemSubProfiles, PMEM_SUB_PROFILES);
      // A list with no PMem capability skips validation entirely, so the count rules do not apply
      // to ordinary profiles.
      if (Iterables.any(pmemSubProfiles, subProfileContainsPmem)) {
         Errors errors = new BeanPropertyBindingResult(pmemSubProfiles, PMEM_SUB_PROFILES);
         // invokeValidator consults supports before calling validate(Object, Errors), and it fills
         // errors instead of throwing for rule violations.
         ValidationUtils.invokeValidator(this, pmemSubProfiles, errors);
         if (errors.hasErrors()) {
            // Every error is reported in one exception; for example, two subprofiles with two PMem
            // capabilities yield two lines.
            String message = StringUtils.join(errors.getAllErrors(), System.lineSeparator());
            throw ExceptionUtil.createInvalidArgumentException(message, PMEM_SUB_PROFILES);
         }
      } else {
         log.debug("PMem profile validation skipped as this profile is not a PMem profile");
      }
   }

   /**
    * {@inheritDoc} Validate that the given object is a list of subProfiles and
    * conforms to the expected constraints
    */
   @Override
   public void validate(final Object target, final Errors errors) {
      Preconditions.checkArgument(target != null && errors != null);
      List<SubProfile> domainSubProfiles = Assertions.checkTypedList(target, SubProfile.class);

      // Both checks always run, so count and category problems are reported together.
      numberOfSubProfilesViolated(errors, domainSubProfiles);
      checkViolations(errors, domainSubProfiles);
   }

   private void numberOfSubProfilesViolated(Errors errors, List<SubProfile> subProfiles) {
      if (subProfiles.size() != EXPECTED_NUMBER_OF_SUBPROFILES) {
         ErrorMessages.NON_SINGULAR_SUBPROFILES.addError(errors,
               EXPECTED_NUMBER_OF_SUBPROFILES,
               subProfiles.size());
      }
   }

   private void checkViolations(Errors errors, List<SubProfile> subProfiles) {
      Mapper mapper = DozerBeanMapperSingleton.getInstance();
      // The counter covers PMem capabilities across all subprofiles, not per subprofile.
      int pmemOccurrence = 0;
      Set<String> categoriesEncountered = new HashSet<String>();

      for (SubProfile subProfile : subProfiles) {
         for (CapabilityInstance capability : subProfile.getCapabilityInstances()) {
            final Namespace capabilityNamespace = capability.getNamespace();
            String category = capabilityNamespace.getValue();
            if (Namespace.PMEM_NS.equals(capabilityNamespace)) {
               category = Namespace.PMEM_NS.getValue();
               pmemOccurrence++;
            } else {
               com.vmware.vim.binding.pbm.capability.CapabilityInstance capabilityInstance =
                     mapper.map(capability,
                           com.vmware.vim.binding.pbm.capability.CapabilityInstance.class);
               // A non-PMem capability is converted to its binding form to ask the policy service
               // whether it is a VAIO capability. If it is, it is filed under the I/O-filter
               // namespace value; otherwise it keeps its own namespace value.
               category =
                     policyService.isVaioCapability(capabilityInstance) ? Namespace.NS_IOFILTERS
                           .getValue() : category;
            }
            categoriesEncountered.add(category);
         }
      }

      if (pmemOccurrence != EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS) {
         ErrorMessages.NON_SINGULAR_CAPABILITIES.addError(errors,
               EXPECTED_NUMBER_OF_PMEM_CONSTRAINTS,
               pmemOccurrence);
      }

      // For example, one PMem capability plus one non-VAIO capability in namespace "X" gives
      // categories {PMem, X}. The difference is {X}, so the error ends with "This profile has: X".
      Set<String> invalidSet = Sets.difference(categoriesEncountered, allowedCategories);
      if (!invalidSet.isEmpty()) {
         ErrorMessages.PROHIBITED_CATEGORIES.addError(errors, StringUtils.join(invalidSet, ","));
      }
   }

   /**
    * Enum for holding error codes and messages.
    */
   protected static enum ErrorMessages {
      /**
       * Messages use positional arguments, expected count first and then actual; for example, (1,
       * 2) gives "...MUST have only 1 PMem capability; but this profile has: 2".
       */
      NON_SINGULAR_SUBPROFILES("pmem.nonSingularSubProfile",
            "PMem profile MUST have %1$s subprofile; but this profile has:%2$s"),

      NON_SINGULAR_CAPABILITIES("pmem.nonSingularCapabilities",
            "PMem profile MUST have only %1$s PMem capability; but this profile has: %2$s"),

      PROHIBITED_CATEGORIES("pmem.prohibitedCategories",
            "A SubProfile with PMem can only optionally contain IOFilter capabilities. "
                  + "This profile has: %s");

      private final String key;
      private final String message;

      private ErrorMessages(String key, String message) {
         this.key = key;
         this.message = message;
      }

      /**
       * Format method to utilize the message format.
       */
      protected String format(Object... args) {
         return String.format(message, args);
      }

      private void addError(Errors errors, Object... args) {
         String msg = format(args);
         // reject records a global error with a code and a default message, not one bound to a
         // field.
         errors.reject(key, msg);
      }
   }
}
