/*
 * Answers data-provider queries about two resource models, storage profiles and per-cluster
 * profile capacity info, and does all the work in memory. query checks a feature flag and the
 * StorageProfile.View privilege on the root. processQuerySpec then validates the spec, fetches
 * every entity of the chosen model and narrows the list in a fixed order: filter, then sort, then
 * offset and limit. processFilterCriteria and processSortCriteria turn each criterion into a
 * predicate or comparator over a getter, chosen by property name and model. processResult then
 * reads the requested fields from each remaining entity's data value. A malformed spec ends the
 * call with an InvalidArgument thrown through throwInvalidArgumentError.
 */
package com.vmware.pbm.dataprovider;

import com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster;
import com.vmware.api.pbm.profile.StorageProfile;
import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.pbm.vapi.VapiPlacementSolverImpl;
import com.vmware.pbm.vapi.VapiProfileManagerImpl;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.internal.util.DateTimeConverter;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.security.vapi.VapiCommonSessionManager;
import com.vmware.vim.storage.common.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.slf4j.Logger;

/**
 * Implementation for the server side data provider API.
 */
public class ResourceModelProviderImpl
      implements ResourceModelProvider
{
   private static final Logger log = SPSLoggerFactory.getLogger(ResourceModelProviderImpl.class);

   /**
    * The caller must hold this privilege on the root before query returns any real data.
    */
   private static final Set<String> PROFILE_VIEW_PRIVILEGE = Collections.singleton("StorageProfile.View");

   /**
    * The profile manager supplies the profile model's entities, the placement solver supplies the
    * cluster capacity model's entities, and the session manager answers the privilege check in
    * query.
    */
   private final VapiProfileManagerImpl _vApiProfileMgr;
   private final VapiPlacementSolverImpl _vApiPlacementSolver;
   private final VapiCommonSessionManager _vApiCommonSessionManager;

   public ResourceModelProviderImpl(VapiProfileManagerImpl vApiProfMgr,
                             VapiPlacementSolverImpl vApiplacementSolver,
                             VapiCommonSessionManager vApiCommonSessionManager) {
      this._vApiProfileMgr = vApiProfMgr;
      this._vApiPlacementSolver = vApiplacementSolver;
      this._vApiCommonSessionManager = vApiCommonSessionManager;
   }

   /**
    * The result is delivered through asyncContext, not returned. When the feature is off or the
    * privilege is missing, the caller gets an empty but well-formed result rather than an error.
    * It echoes the requested properties and carries a total count of 0 only when a count was asked
    * for.
    */
   public void query(QuerySpec querySpec, AsyncContext<ResultSet> asyncContext) {
      // The && short-circuits, so the privilege lookup only runs when the feature is enabled.
      if (Features.isEnabled("pbmDataProvider") && this._vApiCommonSessionManager.hasPrivilegeOnVcRoot(PROFILE_VIEW_PRIVILEGE, asyncContext)) {

         log.debug("Received QuerySpec: {}", querySpec);
         processQuerySpec(querySpec, asyncContext);
      } else {
         ResultSet rs = new ResultSet();
         if ((querySpec.getReturnTotalCount() != null) && querySpec.getReturnTotalCount().booleanValue()) {
            rs.setTotalCount(Long.valueOf(0L));
         }
         rs.setProperties(querySpec.getProperties());
         rs.setItems(new ArrayList());
         asyncContext.setResult(rs);
      }
   }

   /**
    * Each path out of this method either sets one result on asyncContext or throws. Early returns
    * produce the same empty-result shape as query's denied branch.
    */
   private void processQuerySpec(QuerySpec querySpec, AsyncContext asyncContext) {
      // Process resourceModels
      List<String> specResourceModels = querySpec.getResourceModels();
      // This rejects a null list, a list that does not hold exactly one model, and any single
      // model other than the two supported ones. For example, ["a","b"] fails on size before any
      // name is compared.
      if ((specResourceModels == null)
          || (specResourceModels.size() != 1)
          || (!((Constants.RESOURCE_MODEL_PROFILE.getValue()).equals(specResourceModels.get(0)))
              && (!(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())
                   .equals(specResourceModels.get(0))))) {
         throwInvalidArgumentError("QuerySpec.ResourceModels");
      }
      // Taking index 0 is safe here because the check above throws for every other shape of list.
      String resourceModel = specResourceModels.get(0);

      // Process Properties
      List<String> specProperties = querySpec.getProperties();
      // Only null is rejected. An empty list passes and gives items that carry no property values.
      if (specProperties == null) {
         throwInvalidArgumentError("QuerySpec.Properties");
      }

      // Process entities
      List queryEntities = null;
      // The model check above guarantees that exactly one of these branches runs.
      if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue())) {
         queryEntities = this._vApiProfileMgr.queryContentForAllRequirementProfiles();
      } else if (resourceModel.equals(
                Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
         queryEntities = this._vApiPlacementSolver.retrieveProfileCapacityInfoForAllClusters();
      }

      if ((queryEntities == null) || (queryEntities.isEmpty())) {
         ResultSet rs = new ResultSet();
         if ((querySpec.getReturnTotalCount() != null) && querySpec.getReturnTotalCount().booleanValue()) {
            rs.setTotalCount(Long.valueOf(0L));
         }

         rs.setProperties(specProperties);
         rs.setItems(new ArrayList());
         asyncContext.setResult(rs);
         return;
      }

      log.trace("Queried Entities for resource model {}: {}", resourceModel, queryEntities);

      // Process filter criteria
      Filter filter = querySpec.getFilter();
      // The filter is optional and null skips filtering. A present filter with no criteria is
      // rejected inside processFilterCriteria.
      if (filter != null) {
         queryEntities = processFilterCriteria(resourceModel, filter, queryEntities);
      }
      log.trace("Filtered entity list for resource model {}:  {}", resourceModel, queryEntities);

      // Process entity sorting
      List<SortCriterion> sortCriteria = querySpec.getSortCriteria();
      // Sorting runs after filtering, so comparators only see entities that survived the filter. A
      // null or empty criteria list keeps the order in which entities were fetched.
      if ((sortCriteria != null) && (!sortCriteria.isEmpty())) {
         queryEntities = processSortCriteria(resourceModel, sortCriteria, queryEntities);
      }
      log.trace("Sorted entity list for resource model {}: {}", resourceModel, queryEntities);

      // Collect entities according to offset and limit.
      long totalCount = queryEntities.size();
      int startIdx = 0;
      if (querySpec.getOffset() != null) {
         startIdx = querySpec.getOffset().intValue();
         // Only an offset strictly greater than the total returns early. An offset equal to the
         // total falls through and yields an empty subList below. The early result still reports
         // the filtered total when asked.
         if (startIdx > totalCount) {
            ResultSet rs = new ResultSet();
            if ((querySpec.getReturnTotalCount() != null) && querySpec.getReturnTotalCount().booleanValue()) {
               rs.setTotalCount(Long.valueOf(totalCount));
            }

            rs.setProperties(specProperties);
            rs.setItems(new ArrayList());
            asyncContext.setResult(rs);
            return;
         }
      }

      int endIdx = queryEntities.size();
      // With 10 matches, offset 4 and limit 3, 10 > 7 holds, so endIdx becomes 7 and the page
      // covers indexes 4 to 6. With limit 10, 10 > 14 fails, endIdx stays 10 and six items return.
      // The Integer.MAX_VALUE test matters because startIdx + MAX_VALUE overflows int to a
      // negative number for any positive offset, which would make the middle test pass.
      if ((querySpec.getLimit() != null) && (totalCount > startIdx + querySpec.getLimit()
                                             .intValue()) && (Integer.MAX_VALUE !=
                                             querySpec.getLimit()
                                             .intValue())) {
         endIdx = startIdx + querySpec.getLimit().intValue();
      }
      // subList's end index is exclusive, so endIdx is one past the last entity returned.
      queryEntities = queryEntities.subList(startIdx, endIdx);
      log.debug("Processed entity list for resource model {}: {}", resourceModel, queryEntities);

      // Process result
      asyncContext.setResult(processResult(resourceModel, queryEntities, specProperties, totalCount,
            (querySpec.getReturnTotalCount() != null) && querySpec.getReturnTotalCount().booleanValue()));
   }

   /**
    * Each PropertyPredicate becomes one entity predicate: a getter chosen by property and model,
    * composed by filterOperation with a string test from getPredicateBasedOnOperator. The list is
    * then combined with AND, when the operator is null or AND, or with OR.
    */
   private <T> List processFilterCriteria(String resourceModel, Filter filter, List queryEntities) {
      List<PropertyPredicate> criteria = filter.getCriteria();
      // A present filter with null or empty criteria is an error rather than a match-all.
      if ((criteria == null) || (criteria.size() == 0)) {
         throwInvalidArgumentError("QuerySpec.Filter.Criteria");
      }

      // Convert each PropertyPredicate to Predicate.
      List<Predicate<T>> predicates = new ArrayList<>();
      for ( PropertyPredicate criterion : criteria) {
         String predicateProperty = criterion.getProperty();
         if ((predicateProperty == null) || (predicateProperty.isEmpty())) {
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.Property");
         }

         PropertyPredicate.ComparisonOperator operator = criterion.getOperator();

         // A null ignoreCase is written back into the caller's criterion as false before it is
         // read.
         if (criterion.getIgnoreCase() == null) {
            criterion.setIgnoreCase(Boolean.valueOf(false));
         }
         boolean ignoreCase = criterion.getIgnoreCase().booleanValue();

         // LIKE needs a string template for OperatorLikeEvaluator. Only LIKE is checked here.
         if ((operator.equals(PropertyPredicate.ComparisonOperator.LIKE))
                 && (!(criterion.getComparableValue() instanceof StringValue)))
         {
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.comparableValue");
         }

         // IN and NOT_IN need a list. Each element is cast to StringValue below, so the list must
         // hold only strings.
         if ((criterion.getComparableList() == null)
                 && ((operator.equals(PropertyPredicate.ComparisonOperator.IN))
                     || (operator.equals(PropertyPredicate.ComparisonOperator.NOT_IN)))) {
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.comparableList");
         }

         List<String> comparableValues = null;
         if (criterion.getComparableList() != null) {
            comparableValues = new ArrayList<>();
            for (DataValue value : criterion.getComparableList()) {
               comparableValues.add(((StringValue) value).getValue());
            }
         }
         String comparableValue = null;
         // A comparable value that is not a string is left as null here instead of being rejected.
         if ((criterion.getComparableValue() != null) &&
               (criterion.getComparableValue().getType().equals(DataType.STRING))) {
            comparableValue = ((StringValue) criterion.getComparableValue()).getValue();
         }
         Predicate<?> opResult = null;

         // The key, profile id and cluster-to-profile id properties share one case. For the
         // profile model all three compare getProfileId. For the capacity model the key and the
         // cluster-to-profile id compare getClusterIdToProfileId, while the profile id compares
         // getProfileId.
         switch (Constants.getEnum(predicateProperty)) {
         case MODEL_KEY_PROPERTY:
         case PROPERTY_PROFILE_ID:
         case PROPERTY_CLUSTER_ID_TO_PROFILE_ID:
            if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue())) {
               opResult = filterOperation(StorageProfile::getProfileId,
                                          getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                      comparableValue, comparableValues, ignoreCase));
            } else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
               if (Constants.getEnum(predicateProperty).equals(Constants.getEnum(
                  Constants.PROPERTY_CLUSTER_ID_TO_PROFILE_ID.getValue()))
                   || Constants.getEnum(predicateProperty).equals(Constants.getEnum(
                   Constants.MODEL_KEY_PROPERTY.getValue()))) {
                  opResult = filterOperation(ProfileCapacityInfoForCluster::getClusterIdToProfileId,
                                             getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                         comparableValue, comparableValues,
                                                                         ignoreCase));
               } else {
                  opResult = filterOperation(ProfileCapacityInfoForCluster::getProfileId,
                                             getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                         comparableValue, comparableValues,
                                                                         ignoreCase));
               }
            }
            break;
         case PROPERTY_PROFILE_NAME:
            if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue())) {
               opResult = filterOperation(StorageProfile::getProfileName,
                                          getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                      comparableValue, comparableValues, ignoreCase));
            } else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
               opResult = filterOperation(ProfileCapacityInfoForCluster::getProfileName,
                                          getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                      comparableValue, comparableValues, ignoreCase));
            }
            break;
         // Only StorageProfile has this getter, so this filter only fits the profile model.
         case PROPERTY_SYSTEM_CREATED_PROFILE_TYPE:
            opResult = filterOperation(StorageProfile::getSystemCreatedProfileType,
                                       getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                   comparableValue, comparableValues, ignoreCase));
            break;
         // Only ProfileCapacityInfoForCluster has this getter, so this filter only fits the
         // capacity model.
         case PROPERTY_CLUSTER_ID:
            opResult = filterOperation(ProfileCapacityInfoForCluster::getClusterId,
                                       getPredicateBasedOnOperator(operator.getEnumValue(),
                                                                   comparableValue, comparableValues, ignoreCase));
            break;
         default:
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.Property");
         }
         // The cast is unchecked and erased at runtime. Each predicate's real input type is the
         // entity type of the model chosen above.
         predicates.add((Predicate<T>) opResult);
      }

      // Apply predicates appropriately.
      if ((filter.getOperator() == null)
          || (filter.getOperator() == Filter.LogicalOperator.AND)) {
         queryEntities = (List) queryEntities.stream()
            .filter(predicates.stream().reduce(x -> true, Predicate::and))
            .collect(Collectors.toList());
      } else if (filter.getOperator() == Filter.LogicalOperator.OR) {
         queryEntities = (List) queryEntities.stream()
            .filter(predicates.stream().reduce(x -> false, Predicate::or))
            .collect(Collectors.toList());
      } else
         throwInvalidArgumentError("QuerySpec.Filter.Operator");

      return queryEntities;
   }

   /**
    * Applies the extractor to the entity and passes its possibly null value to the condition. The
    * wrapper built in getPredicateBasedOnOperator decides what a null value does.
    */
   public static <T, P> Predicate<T> filterOperation(Function<T, P> extractor, Predicate<P> condition) {
      return entity -> condition.test(extractor.apply(entity));
   }

   /**
    * These two helpers are combined only by the UNSET operator.
    */
   private static <T> Predicate<T> isNull() {
      return Objects::isNull;
   }

    private static Predicate<String> isEmpty() {
        return String::isEmpty;
    }

   /**
    * Builds a test on one entity string value for one operator, honouring ignoreCase by
    * lowercasing both sides or by using equalsIgnoreCase.
    */
   private Predicate<String> getPredicateBasedOnOperator(PropertyPredicate.ComparisonOperator.Values operator,
         String comparableValue, List<String> comparableValues, boolean ignoreCase)
   {
      Predicate<String> predicate = null;
      switch (operator) {
      // IN matches by substring, not by equality. With values ["gold"], the string "gold-policy"
      // passes because it contains "gold".
      case IN:
         predicate = ignoreCase ? (str -> comparableValues
                  .stream()
                  .map(String::toLowerCase)
                  .anyMatch(str.toLowerCase()::contains)) : (str -> comparableValues
                        .stream()
                        .anyMatch(str::contains));
         break;
      // For a non-null string, NOT_IN is the exact complement of IN.
      case NOT_IN:
         predicate = ignoreCase ? (str -> comparableValues
                  .stream()
                  .map(String::toLowerCase)
                  .noneMatch(str.toLowerCase()::contains)) : (str -> comparableValues
                        .stream()
                        .noneMatch(str::contains));
         break;
      case EQUAL:
         // A null comparableValue makes equals return false, so EQUAL then matches no string.
         predicate = ignoreCase ? (str -> ((str.equalsIgnoreCase(comparableValue)))) : (str -> ((str.equals(comparableValue))));
         break;
      case NOT_EQUAL:
         // NOT_EQUAL is built as the EQUAL test and then negated, so the two always give opposite
         // answers for a non-null string.
         predicate = ignoreCase ? (str -> ((str.equalsIgnoreCase(comparableValue)))) : (str -> ((str.equals(comparableValue))));
         predicate = predicate.negate();
         break;
      case LIKE: {

         // analyzeTemplate reduces the template to a match mode and the search text used in each
         // test below.
         OperatorLikeEvaluator.StringMatchingInfo matchInfo =
               OperatorLikeEvaluator.analyzeTemplate(comparableValue);
         switch (matchInfo.getMode()) {
         case Contains:
            predicate = ignoreCase ? (str -> ((str.toLowerCase())
                     .contains(matchInfo.getSearchText().toLowerCase()))) : (str -> str.contains(matchInfo.getSearchText()));
            break;
         case StartsWith:
            predicate = ignoreCase ? (str -> ((str.toLowerCase())
                     .startsWith(matchInfo.getSearchText().toLowerCase()))) : (str -> str.startsWith(matchInfo.getSearchText()));
            break;
         case EndsWith:
            predicate = ignoreCase ? (str -> ((str.toLowerCase())
                     .endsWith(matchInfo.getSearchText().toLowerCase()))) : (str -> str.endsWith(matchInfo.getSearchText()));
            break;
         case Exact:
            predicate =
               ignoreCase ? (str -> (str.equalsIgnoreCase(matchInfo.getSearchText()))) : (str -> (str.equals(matchInfo
                        .getSearchText())));
            break;
         // Any mode other than the four handled here makes the template invalid.
         default:
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.comparableValue");
         }
         break;
      }
      case NOT_LIKE: {
         // NOT_LIKE mirrors LIKE case by case, with each test negated.
         OperatorLikeEvaluator.StringMatchingInfo matchInfo =
               OperatorLikeEvaluator.analyzeTemplate(comparableValue);
         switch (matchInfo.getMode()) {
         case Contains:
            predicate = ignoreCase ? (str -> !((str.toLowerCase()).contains(matchInfo.getSearchText().toLowerCase()))) :
                                     (str -> !(str.contains(matchInfo.getSearchText())));
            break;
         case StartsWith:
            predicate = ignoreCase ? (str -> !((str.toLowerCase()).startsWith(matchInfo.getSearchText().toLowerCase()))) :
                                     (str -> !(str.startsWith(matchInfo.getSearchText())));
            break;
         case EndsWith:
            predicate = ignoreCase ? (str -> !((str.toLowerCase()).endsWith(matchInfo.getSearchText().toLowerCase()))) :
                                     (str -> !(str.endsWith(matchInfo.getSearchText())));
            break;
         case Exact:
            predicate = ignoreCase ? (str -> !(str.equalsIgnoreCase(matchInfo.getSearchText()))) :
                                     (str -> !(str.equals(matchInfo.getSearchText())));
            break;
         default:
            throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.comparableValue");
         }
         break;
      }
      case UNSET:
         // UNSET ignores comparableValue and comparableValues. It matches a value that is null or
         // the empty string.
         Predicate<String> isNull = isNull();
         predicate = isNull.or(isEmpty());
         break;
      default:
         throwInvalidArgumentError("QuerySpec.Filter.PropertyPredicate.ComparisonOperator");
      }
      // UNSET tests a null entity value itself; any other operator passes it when negated
      // (NOT_EQUAL, NOT_IN, NOT_LIKE) and fails it otherwise.
      if (operator == PropertyPredicate.ComparisonOperator.Values.UNSET) {
         return predicate;
      }
      // predicate is reassigned above and so is not effectively final. The lambda below needs this
      // final copy to capture it.
      Predicate<String> valuePredicate = predicate;
      // This depends on the operator's name. NOT_EQUAL, NOT_IN and NOT_LIKE start with "NOT_", and
      // any operator later named that way would also pass nulls.
      boolean nullPasses = operator.name().startsWith("NOT_");
      return str -> (str == null) ? nullPasses : valuePredicate.test(str);
   }

   /**
    * Builds one comparator per criterion, reverses it for DESCENDING and chains them in request
    * order, so each later criterion only breaks ties left by earlier ones. For example, name
    * ascending then id descending orders by name first and uses id only among equal names.
    */
   private List processSortCriteria(String resourceModel, List<SortCriterion> sortCriteria, List queryEntities)
   {
      List<Comparator> comparators = new ArrayList<Comparator>();
      for (SortCriterion criterion : sortCriteria) {
         String sortProperty = criterion.getProperty();
         if ((sortProperty == null) || (sortProperty.isEmpty())) {
            throwInvalidArgumentError("QuerySpec.Sort.SortCriterion.Property");
         }

         // A null comparator here means the natural, case-sensitive String order. Under that order
         // "Zeta" sorts before "alpha", because uppercase letters have lower UTF-16 values.
         Comparator<String> ignoreCase = null;
         if ((criterion.getIgnoreCase() != null)
                 && (criterion.getIgnoreCase().booleanValue())) {
            ignoreCase = String.CASE_INSENSITIVE_ORDER;
         }

         Comparator comparator = null;

         switch (Constants.getEnum(sortProperty)) {
         case MODEL_KEY_PROPERTY:
         case PROPERTY_PROFILE_ID:
         case PROPERTY_CLUSTER_ID_TO_PROFILE_ID:
            // Property-to-getter mapping per model matches processFilterCriteria, so filtering and
            // sorting on a name address the same value.
            if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue()))
               comparator = ignoreCase != null ? Comparator.comparing(StorageProfile::getProfileId, ignoreCase)
                                               : Comparator.comparing(StorageProfile::getProfileId);
            else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
               if (Constants.getEnum(sortProperty).equals(Constants.getEnum(
                  Constants.PROPERTY_CLUSTER_ID_TO_PROFILE_ID.getValue()))
                   || Constants.getEnum(sortProperty).equals(Constants.getEnum(
                       Constants.MODEL_KEY_PROPERTY.getValue()))) {
                  comparator = ignoreCase != null ? Comparator.comparing(ProfileCapacityInfoForCluster::getClusterIdToProfileId, ignoreCase)
                                                  : Comparator.comparing(ProfileCapacityInfoForCluster::getClusterIdToProfileId);
               } else {
                  comparator = ignoreCase != null ? Comparator.comparing(ProfileCapacityInfoForCluster::getProfileId, ignoreCase)
                                                  : Comparator.comparing(ProfileCapacityInfoForCluster::getProfileId);
               }
            }
            break;
         case PROPERTY_PROFILE_NAME:
            if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue())) {
               comparator = ignoreCase != null ? Comparator.comparing(StorageProfile::getProfileName, ignoreCase)
                                               : Comparator.comparing(StorageProfile::getProfileName);
            } else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
               comparator = ignoreCase != null ? Comparator.comparing(ProfileCapacityInfoForCluster::getProfileName, ignoreCase)
                                               : Comparator.comparing(ProfileCapacityInfoForCluster::getProfileName);
            }
            break;
         case PROPERTY_SYSTEM_CREATED_PROFILE_TYPE:
            // User-made profiles have no system-created type; they sort before the others.
            comparator = Comparator.comparing(StorageProfile::getSystemCreatedProfileType,
               Comparator.nullsFirst(ignoreCase != null ? ignoreCase : Comparator.<String>naturalOrder()));
            break;
         case PROPERTY_CLUSTER_ID:
            // Only ProfileCapacityInfoForCluster has this getter, so this sort only fits the
            // capacity model.
            comparator = ignoreCase != null ? Comparator.comparing(ProfileCapacityInfoForCluster::getClusterId, ignoreCase)
                                            : Comparator.comparing(ProfileCapacityInfoForCluster::getClusterId);
            break;
         default:
            throwInvalidArgumentError("QuerySpec.Sort.SortCriterion.Property");
         }

         // A null comparator is skipped rather than chained.
         if (comparator != null) {
            // DESCENDING is applied by wrapping the comparator in a ReverseComparator, which swaps
            // its arguments.
            if (criterion.getSortDirection().equals(SortCriterion.SortDirection.DESCENDING))
               comparators.add(new ReverseComparator(comparator));
            else {
               comparators.add(comparator);
            }
         }
      }
      // The chained comparator tries each comparator in list order and returns the first non-zero
      // result. Stream.sorted is stable on this ordered stream, so entities tied on every
      // criterion keep their filtered order.
      Comparator orderBy = ComparatorUtils.chainedComparator(comparators);
      queryEntities = (List) queryEntities.stream().sorted(orderBy).collect(Collectors.toList());
      return queryEntities;
   }

   /**
    * Each item gets one value per requested property, in the order of specProperties, so the i-th
    * value of every item pairs with the i-th property name in the result. Values are read by wire
    * field name from the entity's data value, not through its getters.
    */
   private ResultSet processResult(String resourceModel, List queryEntities, List<String> specProperties,
         long totalCount, boolean returnTotalCount)
   {
      List<ResourceItem> resourceItemList = new ArrayList<ResourceItem>();
      for( Object entity : queryEntities) {
         DateTimeConverter dateConverter = null;

         ResourceItem resourceItem = new ResourceItem();
         List<DataValue> dataValues = new ArrayList<DataValue>();

         for( String specProperty : specProperties ) {
            // Properties that exist in only one model cast the entity to that model's type. The
            // key and id cases choose their field the same way the filter and sort code choose
            // getters.
            switch (Constants.getEnum(specProperty)) {
            case MODEL_KEY_PROPERTY:
            case PROPERTY_PROFILE_ID:
            case PROPERTY_CLUSTER_ID_TO_PROFILE_ID:
               if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue()))
                  dataValues.add(((StorageProfile)entity)._getDataValue().getField("profile_id"));
               else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {

                  if (Constants.getEnum(specProperty).equals(Constants.getEnum(
                     Constants.PROPERTY_CLUSTER_ID_TO_PROFILE_ID.getValue()))
                      || Constants.getEnum(specProperty).equals(Constants.getEnum(
                          Constants.MODEL_KEY_PROPERTY.getValue()))) {
                     dataValues.add(((ProfileCapacityInfoForCluster) entity)._getDataValue()
                        .getField("cluster_id_to_profile_id"));
                  } else {
                     dataValues.add(((ProfileCapacityInfoForCluster) entity)._getDataValue().getField("profile_id"));
                  }
               }
               break;
            case PROPERTY_PROFILE_NAME:
               if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue()))
                  dataValues.add(((StorageProfile)entity)._getDataValue().getField("profile_name"));
               else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
                  dataValues.add(((ProfileCapacityInfoForCluster)entity)._getDataValue().getField("profile_name"));
               }
               break;
            case PROPERTY_SYSTEM_CREATED_PROFILE_TYPE:
               dataValues.add(((StorageProfile)entity)._getDataValue().getField("system_created_profile_type"));
               break;
            case PROPERTY_CLUSTER_ID:
               dataValues.add(((ProfileCapacityInfoForCluster)entity)._getDataValue().getField("cluster_id"));
               break;
            // The type is a constant per model and is not read from the entity.
            case TYPE_PROPERTY:
               String type = null;
               if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue()))
                  type = Constants.TYPE_PROFILE.getValue();
               else if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue())) {
                  type = Constants.TYPE_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue();
               }
               dataValues.add(new StringValue(type));
               break;
            // The cluster capacity model has no description; it gets an unset value in its place.
            case PROPERTY_PROFILE_DESC:
               if (resourceModel.equals(Constants.RESOURCE_MODEL_PROFILE.getValue()))
                  dataValues.add(((StorageProfile)entity)._getDataValue().getField("description"));
               else
                  dataValues.add(new OptionalValue());
               break;
            case PROPERTY_PROFILE_CREATION_TIME:
               dataValues.add(((StorageProfile)entity)._getDataValue().getField("creation_time"));
               break;
            case PROPERTY_PROFILE_LASTUPDATED_TIME:
               dataValues.add(((StorageProfile)entity)._getDataValue().getField("last_updated_time"));
               break;
            case PROPERTY_PROFILE_SUB_PROFILES:
               dataValues.add(((StorageProfile)entity)._getDataValue().getField("sub_profiles"));
               break;
            case PROPERTY_PROFILE_GENERATIONID:
               dataValues.add(((StorageProfile)entity)._getDataValue().getField("generation_id"));
               break;
            case PROPERTY_TOTAL_CAPACITY:
               dataValues.add(((ProfileCapacityInfoForCluster)entity)._getDataValue().getField("total_capacity"));
               break;
            case PROPERTY_TOTAL_FREE_CAPACITY:
               dataValues.add(((ProfileCapacityInfoForCluster)entity)._getDataValue().getField("total_free_capacity"));
               break;
           case PROPERTY_DATASTORE_CAPACITY_INFO:
              dataValues.add(((ProfileCapacityInfoForCluster)entity)._getDataValue().getField("datastores"));
              break;
            default:
               // An unrecognised property here throws IllegalArgumentException, not the
               // InvalidArgument used during validation.
               throw new IllegalArgumentException("Unknown property : " + specProperty);
            }
         }

         resourceItem.setPropertyValues(dataValues);
         resourceItemList.add(resourceItem);
      }

      // The result echoes the requested property list as given, and sets a total count only when
      // the caller asked for one.
      ResultSet rs = new ResultSet();
      rs.setProperties(specProperties);
      rs.setItems(resourceItemList);

      if (returnTotalCount) {
         rs.setTotalCount(Long.valueOf(totalCount));
      }

      return rs;
   }

   /**
    * Logs the parameter path and always throws InvalidArgument, so at every call site the code
    * that follows only runs for valid input. The message key is the class name, and the field path
    * appears both in the default text and as the message's single argument.
    */
   private static void throwInvalidArgumentError(String field)
   {
      String msgKey = "com.vmware.pbm.dataprovider.ResourceModelProviderImpl";
      String defaultMsg = "Unexpected value for parameter: " + field;
      LocalizableMessage msg = new LocalizableMessage(msgKey, defaultMsg, Arrays.asList(field));
      log.error("Unexpected value for parameter: {}", field);
      throw new InvalidArgument(Arrays.asList(msg), null);
   }
}
