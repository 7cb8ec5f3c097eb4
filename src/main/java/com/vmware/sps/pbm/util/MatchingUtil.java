package com.vmware.sps.pbm.util;

import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.VmodlTypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This utility computes fuzzy matching of different capability related classes
 * includes:
 * <ul>
 * <li>Match CapabilityConstraints in a Sub-profile with a resource Capability</li>
 * <li>Match Property Instance of Range type against another Range</li>
 * <li>Match Property Instance of DiscreteSet type against another DiscreteSet</li>
 * <li>Match Property value of Range type against another Range</li>
 * <li>Match Property value of DiscreteSet type against another DiscreteSet</li>
 * </ul>
 */
public class MatchingUtil {

   /**
    * MATCHED means the property ids and values agree. VALUE_NOT_MATCHED means the ids agree but
    * the values differ. NOT_MATCHED means the ids differ or a property is null.
    */
   private static enum MatchingResult {
      MATCHED,
      VALUE_NOT_MATCHED,
      NOT_MATCHED
   }

   private static final Logger _logger = SPSLoggerFactory.getLogger(MatchingUtil.class);
   /**
    * This value is treated as a match-anything resource value only for internal IO filter
    * capabilities.
    */
   private final static String WILDCARD = "*";

   /**
    * Matching one CapabilityConstraints against one Capability Profile
    * @param resourceProfile resource capability profile with the list of sub-profile
    * @param capConstraints to be matched CapabilityConstraints
    * @see SubProfileCapabilityConstraints
    * @param compatibilityResult [OUT] track all non-matching capabilities detected
    * @param policyDataCache policy data cache
    * @param profileManager profile manager 
    * @return whether capabilities inside given CapabilityContraints can be matched against
    * the resource profile
    */
   public static boolean matchingConstraintsWithProfile(
      CapabilityBasedProfile resourceProfile,
      CapabilityConstraints capConstraints,
      CompatibilityResult compatibilityResult,
      PolicyDataCache policyDataCache,
      ProfileManager profileManager)
   {
      _logger.debug("Matching constraints {} against resource profile: {}", capConstraints,
            resourceProfile);
      // Currently only the sub-profile case is covered.
      if (!(capConstraints instanceof SubProfileCapabilityConstraints)) {
         _logger.warn("capConstraints not instance of SubProfileCapabilityConstraints");
         // Any other constraints type is reported as not matching, and no fault is added to the
         // result.
         return false;
      }

      SubProfileCapabilityConstraints capSubProfileConstraints =
         (SubProfileCapabilityConstraints) capConstraints;

      SubProfile[] reqSubProfiles = capSubProfileConstraints.getSubProfiles();
      SubProfile[] resSubProfiles = PBMUtil.extractSubProfiles(resourceProfile);
      // A requirement with no sub-profiles asks for nothing, so it matches any resource. This
      // check comes before the resource null check.
      if ((reqSubProfiles == null) || (reqSubProfiles.length == 0)) {
         return true;
      }
      // Requirements exist but the resource has no sub-profiles, so nothing can satisfy them.
      if (resSubProfiles == null) {
         return false;
      }

      /*
       * Aggregate by Capability ID those capability instances in sub-profiles,
       * on both requirement and resource sides.
       */
      Map<SubProfile, Map<String, CapabilityInstance>> subProfileMap =
         new HashMap<SubProfile, Map<String, CapabilityInstance>>();
      // Both sides share one map keyed by SubProfile, so each capability array is aggregated once
      // and not again for every pair tried below.
      for (SubProfile resSubProfile : resSubProfiles) {
         Map<String, CapabilityInstance> resCap =
            aggregateByID(resSubProfile.getCapability());
         subProfileMap.put(resSubProfile, resCap);
      }
      for (SubProfile reqSubProfile : reqSubProfiles) {
         Map<String, CapabilityInstance> reqCap =
            aggregateByID(reqSubProfile.getCapability());
         subProfileMap.put(reqSubProfile, reqCap);
      }

      /*
       * Find an matching between requirement and resource sub-profiles
       */
      for (SubProfile resSubProfile : resSubProfiles) {
         for (SubProfile reqSubProfile : reqSubProfiles) {
            if (matchingSubProfile(reqSubProfile, resSubProfile,
                  compatibilityResult, policyDataCache, profileManager, subProfileMap)) {
               _logger.debug("Found matching resources for subprofile: {}",
                     reqSubProfile.getName());
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Matches the capabilities inside both the sub-profiles and tries to match them.
    * 
    * Also see:
    * `{@link #matchingConstraintsWithProfile(CapabilityBasedProfile, CapabilityConstraints, CompatibilityResult, PolicyDataCache, ProfileManager)}`
    * @param subProfileMap capabilities of each sub-profile aggregated by capability ID
    */
   private static boolean matchingSubProfile(
      SubProfile reqSubProfile,
      SubProfile resSubProfile,
      CompatibilityResult compatibilityResult,
      PolicyDataCache policyDataCache,
      ProfileManager profileManager,
      Map<SubProfileCapabilityConstraints.SubProfile, Map<String, CapabilityInstance>> subProfileMap)
   {
      // If reqSubProfile is a SubProfileWithCandidate, check if resourceProfile.getHub is 
      // one of its candidates. Otherwise skip this check.
      if (reqSubProfile instanceof SubProfileWithCandidates) {
         // When candidate hubs are given, only the hub of compatibilityResult may match. When the
         // list is null, any hub is allowed.
         PlacementHub[] candidateHubs = ((SubProfileWithCandidates) reqSubProfile)
            .getCandidateHubs();
         if (null != candidateHubs) {
            boolean found = false;
            PlacementHub hub = compatibilityResult.getHub();
            for (PlacementHub candidate : candidateHubs) {
               // A candidate must agree with the hub on both id and type. The hub comes from
               // compatibilityResult, so it must be set there.
               if (candidate.getHubId().equals(hub.getHubId())
                     && candidate.getHubType().equals(hub.getHubType())) {
                  found = true;
                  break;
               }
            }
            if (!found) {
               _logger.debug("Skip hub {} as it is not in the candidate list.", hub);
               return false;
            }
         }
      }
      
      CapabilityInstance[] reqCapabilities =
         reqSubProfile.getCapability();
      CapabilityInstance[] resCapabilities =
         resSubProfile.getCapability();
      // A requirement sub-profile with no capabilities always matches.
      if (reqCapabilities == null || reqCapabilities.length == 0) {
         return true;
      }
      // Requirements exist but the resource sub-profile has no capabilities, so it cannot match
      // and no fault is added.
      if (resCapabilities == null || resCapabilities.length == 0) {
         return false;
      }

      _logger.debug(
            "Trying to match {} requirement capabilities against {} resource capabilities ",
            reqCapabilities.length, resCapabilities.length);

      // Both maps were filled by matchingConstraintsWithProfile for these exact sub-profile
      // objects.
      return matchCapabilities(compatibilityResult, subProfileMap.get(reqSubProfile),
         subProfileMap.get(resSubProfile), policyDataCache, profileManager);
   }

   /**
    * Aggregate the CapabilityInstance[] by append capabilityID with capabilityNs
    * @param capabilities containing multiple capability instances
    * @return capabilities mapped by capability ID.
    */
   private static Map<String, CapabilityInstance> aggregateByID(
      CapabilityInstance[] capabilities)
   {
      Map<String, CapabilityInstance> result =
         new HashMap<String, CapabilityInstance>();
      if (capabilities == null) {
         return result;
      }
      for (CapabilityInstance item : capabilities) {
         // The key is namespace plus "#" plus id, for example "ns#cap". Two instances with the
         // same key collapse, and the later one wins.
         String key = item.getId().getNamespace() + "#" + item.getId().getId();
         result.put(key, item);
      }
      return result;
   }

   /**
    * A requirement key with no resource counterpart fails the match and adds a property mismatch
    * fault for that requirement's first property. Otherwise the capabilities are compared one by
    * one.
    */
   private static boolean matchCapabilities(
      CompatibilityResult compatibilityResult,
      Map<String, CapabilityInstance> reqCap,
      Map<String, CapabilityInstance> resCap,
      PolicyDataCache policyDataCache,
      ProfileManager profileManager)
   {
      boolean result = true;
      for (Entry<String, CapabilityInstance> entry : reqCap.entrySet()) {
         String capKey = entry.getKey();
         CapabilityInstance resource = resCap.get(capKey);
         CapabilityInstance requirement = entry.getValue();
         boolean isHintCapability = isHintCapability(requirement, policyDataCache);
         if (resource == null) {
            _logger.debug("No resource capability found for requirement: {}", requirement);
            // This reads constraint 0 and property instance 0, so the requirement is expected to
            // have at least one of each.
            addPropertyMismatchFault(compatibilityResult,
               requirement.getConstraint()[0].getPropertyInstance()[0],
               requirement.getId(),
               isHintCapability,
               profileManager);
            result = false;
         } else {
            //result &&= (shortcut)
            result = result
                  && matchingCapability(requirement, resource, compatibilityResult,
                        isHintCapability, profileManager, policyDataCache);
         }
      }
      return result;
   }

   private static boolean isHintCapability(CapabilityInstance reqCapability,
         PolicyDataCache policyDataCache) {
      // Hint capabilities turn value mismatches into matches and add their faults as warnings
      // instead of errors.
      return policyDataCache.isHintCapability(reqCapability);
   }

   /**
    * @param reqCapability the capability instance in requirement
    * @param resCapability the capability instance in resource
    * @param compatibilityResult the compatibility reuslt, used to add PBMFault
    * @param isHintCapability if the capability is a hint capability
    * @param profileManager the profile manager
    * @param policyDataCache the policy data cache
    * @return true if reqCapability matches resCapability. Otherwise false
    */
   public static boolean matchingCapability(
      CapabilityInstance reqCapability,
      CapabilityInstance resCapability,
      CompatibilityResult compatibilityResult,
      boolean isHintCapability,
      ProfileManager profileManager,
      PolicyDataCache policyDataCache)
   {
      _logger.trace("Trying to match capability {} against {}", reqCapability, resCapability);
      //Fetch unique id of req and res capability
      UniqueId reqCapId = reqCapability.getId();
      UniqueId resCapId = resCapability.getId();
      //They should have same namespace and matching id
      if (reqCapId.getNamespace().equals(resCapId.getNamespace())
            && reqCapId.getId().endsWith(resCapId.getId())) {
         ConstraintInstance[] reqCiList = reqCapability.getConstraint();
         List<PropertyInstance> reqPropertyList = new ArrayList<PropertyInstance>();
         // Properties are flattened across all constraint instances, so a requirement property may
         // be satisfied by a resource property in any constraint.
         for (ConstraintInstance constraintInstance : reqCiList) {
            PropertyInstance[] propInstanceList = constraintInstance.getPropertyInstance();
            reqPropertyList.addAll(Arrays.asList(propInstanceList));
         }

         ConstraintInstance[] resCiList = resCapability.getConstraint();
         List<PropertyInstance> resPropertyList = new ArrayList<PropertyInstance>();
         for (ConstraintInstance constraintInstance : resCiList) {
            PropertyInstance[] propInstanceList = constraintInstance.getPropertyInstance();
            resPropertyList.addAll(Arrays.asList(propInstanceList));
         }

         // IO filter namespaces enable the wildcard and unescaping rules in matchingProperty.
         boolean isIOFilter = (Namespace.newInstance(reqCapability.getId().getNamespace())
               .isInternalIOFilter(policyDataCache));
         boolean result = true;
         //for every req property we need atleast one res property to be matching.
         for (PropertyInstance reqProperty : reqPropertyList) {
            boolean matchFound = false;
            //If property does not match because of property value then we should be adding
            //capbility profile specific mismatch only and not general prop mismatch
            boolean addPropertyMismatchFault = true;
            // The scan stops at the first resource property with the same id. Its verdict, whether
            // MATCHED or VALUE_NOT_MATCHED, is final for this requirement property.
            for (PropertyInstance resProperty : resPropertyList) {
               //Fetch matching status
               MatchingResult matchResult = matchingProperty(reqProperty, resProperty, isIOFilter);
               if (matchResult == MatchingResult.MATCHED) {
                  //Found match --> no need to add the fault
                  matchFound = true;
                  addPropertyMismatchFault = false;
                  break;
               } else if (matchResult == MatchingResult.VALUE_NOT_MATCHED) {
                  // For hints, a value mismatch still counts as a match, but the
                  // capability-specific fault below is still added, as a warning.
                  if (isHintCapability) {
                     // a hint with incompatible value is still "matched".
                     matchFound = true;
                  }
                  addPropertyMismatchFault = false;
                  //Log the capability profile specific mismatch
                  addCapabilityProfilePropertyMismatchFault(
                     compatibilityResult, reqProperty, resProperty, reqCapId,
                     isHintCapability, profileManager);
                  break;
               }
            }

            // Each requirement property must be matched. The loop goes on after a failure, so
            // faults are collected for every property.
            result = result && matchFound;


            // Init value of addPropertyMismatchFault is true,
            // and will be reset to false if value is matched or value is not matched.
            // If a mismatch occurs due to property Id not found, addPropertyMismatchFault
            // will remain as true.
            if (addPropertyMismatchFault) {
               //Unable to find matching property for req prop.
               //Add property mismatch fault
               addPropertyMismatchFault(compatibilityResult, reqProperty,
                  reqCapId, isHintCapability, profileManager);
            }
         }
         return result;
      } else {
         // A mismatch in id or namespace fails the match without adding any fault.
         _logger.trace("Capability IDs do not match. reqPropId: {}, resPropId: {}", reqCapId,
               resCapId);
      }
      return false;
   }

   /**
    * Adds PropertyMismatchFault in CompatibilityResult
    */
   private static void addPropertyMismatchFault(CompatibilityResult compatibilityResult,
         PropertyInstance reqProperty, UniqueId metadataId,
         boolean isHintCapability, ProfileManager profileManager)
   {
      // A PBMFault while looking up labels is logged and swallowed. The fault is not added, and
      // matching goes on.
      try {
         ExtendedElementDescription reqPropertySummary = PBMUtil.getPropertySummary(profileManager,
               metadataId, reqProperty);
         PropertyMismatchFault error = new PropertyMismatchFault();
         error.setCapabilityInstanceId(metadataId);
         error.setRequirementPropertyInstance(reqProperty);
         // The hub is copied from the result, so each fault names the hub it was checked against.
         error.setHub(compatibilityResult.getHub());

         //populate fault message
         String[] values = new String[] { reqPropertySummary.getLabel(),
               reqProperty.getValue().toString() };
         StringBuffer buffer = new StringBuffer();
         buffer.append("Cannot match requirement property ");
         buffer.append(" \"");
         buffer.append(reqPropertySummary.getLabel());
         buffer.append("\" of value ");
         buffer.append("\"");
         buffer.append(reqProperty.getValue().toString());
         buffer.append("\".");
         error.setMessage(buffer.toString());
         // The plain message above is kept as well as the localized message data.
         PBMUtil.populatePBMFaultMessage(error, "PropertyMismatchFault.locale", values);
         // Add property mismatch as error, or as warning for a hint capability
         CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult,
               new MethodFault[] { error }, !isHintCapability);
      } catch (PBMFault e) {
         _logger.error("[addPropertyMismatchFault] exception occured during compatibility checks",
               e);
      }
   }

   /**
    * Adds CapabilityProfilePropertyMismatchFault in CompatibilityResult
    */
   private static void addCapabilityProfilePropertyMismatchFault(
         CompatibilityResult compatibilityResult,
         PropertyInstance reqProperty, PropertyInstance resProperty,
         UniqueId metadataId, boolean isHintCapability, ProfileManager profileManager)
   {
      try {
         ExtendedElementDescription reqPropertySummary = PBMUtil.getPropertySummary(profileManager,
               metadataId, reqProperty);
         CapabilityProfilePropertyMismatchFault error = new CapabilityProfilePropertyMismatchFault();
         CapabilityMetadata capabilityMetadata = PBMUtil.getCapabilityMetaData(profileManager,
               metadataId);
         error.setCapabilityInstanceId(metadataId);
         error.setRequirementPropertyInstance(reqProperty);
         error.setResourcePropertyInstance(resProperty);
         error.setHub(compatibilityResult.getHub());

         //populate fault message
         String[] values = new String[] {
               reqPropertySummary.getLabel(),
               reqProperty.getValue().toString(),
               metadataId.getId(),
               reqPropertySummary.getLabel(),
               resProperty.getValue().toString() };
         StringBuffer buff = new StringBuffer();
         buff.append("Datastore does not satisfy required property ");
         buff.append("\"");
         buff.append(reqPropertySummary.getLabel());
         buff.append("\"");
         buff.append(" of value belonging to capability ");
         buff.append("\"");
         // The English message uses the capability's summary label, while the localized values use
         // the raw capability id.
         buff.append(capabilityMetadata.getSummary().getLabel());
         buff.append("\"");
         buff.append(". The supported ");
         buff.append("\"");
         buff.append(reqPropertySummary.getLabel());
         buff.append("\"");
         buff.append(" is of value ");
         buff.append("\"");
         buff.append(resProperty.getValue().toString());
         buff.append("\".");
         error.setMessage(buff.toString());
         PBMUtil.populatePBMFaultMessage(error, "CapabilityProfilePropertyMismatchFault.locale",
               values);
         //Add Capability profile specific mismatch
         CompatibilityResultUtil.appendCompatibilityFaults(compatibilityResult,
               new MethodFault[] { error }, !isHintCapability);
      } catch (PBMFault e) {
         _logger
               .error("[addCapabilityProfilePropertyMismatchFault] exception occured during compact checks",
                     e);
      }
   }

   /**
    * Check whether two property instances are equal and
    * their values matched.
    * <br/> Note that unescaping of '*' will be performed if isIOFilter is true.
    * <br/> As an exception, if isIOFilter is true, a remote property
    * value of "*" (WILDCARD) matches any string requirement value.
    *
    * @param reqProperty property instance that describes the property
    * <br/> required in correlated Capability constraints
    * @param resProperty property instance that describes the property
    * <br/> in Capability constraints of a datastore.
    * @param isIOFilter whether filter capability is being compared.
    * @return true if two property instances are equal and their
    * values are matched.
    * @see #unescapeAsterisk(String)
    */
   private static MatchingResult matchingProperty(
      PropertyInstance reqProperty,
      PropertyInstance resProperty,
      boolean isIOFilter)
   {
      _logger.trace("Trying to match {} against {}.", reqProperty, resProperty);
      // compare property ids
      if (reqProperty == null || resProperty == null
            || !reqProperty.getId().equals(resProperty.getId())) {
         _logger.trace("Property ids do not match.");
         return MatchingResult.NOT_MATCHED;
      }

      Object resValue = resProperty.getValue();
      // The wildcard and unescaping rules apply only when it is an IO filter and both values are
      // Strings.
      if (isIOFilter && resValue instanceof String && reqProperty.getValue() instanceof String) {
         // Only an exact "*" is a wildcard. An escaped "\*" is compared as a literal asterisk.
         if (WILDCARD.equals(resValue)) {
            _logger.trace("Property is a match against wildcard");
            return MatchingResult.MATCHED;
         } else {
            // Note: a literal WILDCARD value is escaped by backslash.
            // Unescape the WILDCARD value for performing comparison against the requirement value.
            // Example:
            // Given: 
            // - Resource:      name = \*
            // Call:
            // - matchingPropertyValue(requirement value, *)
            resValue = unescapeAsterisk((String) resValue);
         }
      }

      if (!matchingPropertyValue(reqProperty.getValue(), resValue)) {
         _logger.trace("Property values do not match");
         return MatchingResult.VALUE_NOT_MATCHED;
      }

      return MatchingResult.MATCHED;
   }

   /**
    * Unescape WILDCARD inside a resource/metadata filter property
    * @param resValue resource filter property, starting with exactly one more backslash than
    * expected value (escaped WILDCARD value).
    * @return unescaped string if pattern of "certain number of backslashes followed by a
    * WILDCARD" matches resValue; otherwise, returns resValue.
    */
   private static String unescapeAsterisk(String resValue) {
      // The whole string must match. For example, "\\*" (two backslashes) becomes "\*", "\*"
      // becomes "*", and "a\*" is returned unchanged.
      String pattern = "\\\\+\\*";  // one or more backslashes followed by a WILDCARD
      // Note: a WILDCARD is "escaped" by backslash.
      // Example: given resValue = \*
      // - Then: "*"
      if (resValue != null && Pattern.matches(pattern, resValue)) {
         // Exactly one leading backslash is removed, which is one escape level.
         return resValue.substring(1);
      } else {
         return resValue;
      }
   }

   /**
    * @return DiscreteSet presentation of input sourceValue.
    */
   private static DiscreteSet
      convertToDiscreteSet(Object sourceValue)
   {
      if (sourceValue instanceof DiscreteSet) {
         return (DiscreteSet) sourceValue;
      } else {
         // wrap the value into a single-element DiscreteSet
         DiscreteSet source = new DiscreteSet();
         // Plain values, including Ranges, become one-element sets, so every comparison goes
         // through compareDiscreteSets.
         source.values = new Object[] { sourceValue };
         return source;
      }
   }

   /**
    * @return Range presentation of input source.
    * @throws Exception when property of neither Range or built-in type
    */
   private static Range convertToRange(Object source)
      throws Exception
   {
      if (source instanceof Range) {
         return (Range) source;
      } else if (VmodlTypeUtilities.isBuiltInType(source)) {
         // if built-in type, then wrap it in a Range
         Range range = new Range();
         range.setMax(source);
         range.setMin(source);
         return range;
      } else {
         throw new Exception("Invalid value type, can not match " +
               source.getClass().getName() + " against Range.");
      }
   }

   private static boolean
      compareDiscreteSets(DiscreteSet source, DiscreteSet target)
         throws Exception
   {
      // The sets match if any source element matches any target element. For example, {1,2}
      // against {2,3} matches through 2.
      for (Object outer : source.values) {
         for (Object inner : target.values) {
            // if either object is a DiscreteSet, then make both of them
            // DiscreteSets and compare recursively.
            if ((outer instanceof DiscreteSet) || (inner instanceof DiscreteSet)) {
               // A nested match answers for the whole set; otherwise later pairs are tried.
               if (compareDiscreteSets(convertToDiscreteSet(outer), convertToDiscreteSet(inner))) {
                  return true;
               }
               continue;
            }

            // if objects of built-in types, then match by equality
            if (VmodlTypeUtilities.isBuiltInType(outer, inner)) {
               if (VmodlTypeUtilities.compareBuiltInType(outer, inner) == 0) {
                  return true;
               }
            } else {
               // otherwise, match in form of range
               Range targetRange = convertToRange(inner);
               Range sourceRange = convertToRange(outer);
               if (matchingRange(targetRange, sourceRange)) {
                  return true;
               }
            }
         }
      }
      return false;
   }


   /**
    * This method that test whether the Discrete Set
    * defined by two objects can be matched by taking into consider the cases
    * where one or both objects have Type type Range and Discrete Set.
    * if the value of object is not Range or Discrete Set, then it equals single
    * Discrete Set with one element
    * inside.
    *
    * @param reqValue required value
    * @param resValue to be matched value
    * @return whether the Discrete Set defined by resValue can match
    * the discreteSet defined by reqValue.
    */
   public static boolean matchingPropertyValue(Object reqValue, Object resValue) {
      _logger.trace("Trying to match {} against {}", reqValue, resValue);
      // A missing value on either side never matches.
      if (reqValue == null || resValue == null) {
         return false;
      }

      try {
         DiscreteSet reqDiscreteSet = convertToDiscreteSet(reqValue);
         DiscreteSet resDiscreteSet = convertToDiscreteSet(resValue);
         return compareDiscreteSets(reqDiscreteSet, resDiscreteSet);
      } catch (Exception e) {
         _logger.error("Exception occurred", e);
      }

      return false;
   }

   /**
    * Test whether two Range have non-empty intersection.
    *
    * @return whether reqValue and resValue have non-empty intersection.
    */
   private static boolean matchingRange(Range reqValue, Range resValue) {
      Object reqMin = reqValue.getMin();
      Object reqMax = reqValue.getMax();
      Object resMin = resValue.getMin();
      Object resMax = resValue.getMax();

      // it is not expected to have different types for min, max.
      if (reqMin.getClass().equals(resMin.getClass()) &&
            reqMax.getClass().equals(resMax.getClass())) {
         try {
            // The ranges overlap when reqMin <= resMax and reqMax >= resMin. For example, [2,5]
            // and [4,8] overlap, while [2,3] and [4,8] do not. Bounds that touch, such as [2,4]
            // and [4,8], count as overlapping.
            return VmodlTypeUtilities.compareBuiltInType(reqMin, resMax) <= 0 &&
                  VmodlTypeUtilities.compareBuiltInType(reqMax, resMin) >= 0;
         } catch (InvalidArgument ex) {
            // Values that compareBuiltInType rejects are treated as no overlap.
            return false;
         }
      }

      return false;
   }
}
