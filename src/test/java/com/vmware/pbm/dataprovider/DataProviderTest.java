/*
 * Tests the data provider of the profile resource models, with a fresh service and KV directory
 * for each test. Each test starts with the feature property on, creates the system profiles and
 * opens a session for a user holding view privileges. It then calls SchemaProvider,
 * ResourceModelProvider and SessionProvider through call, which hands each method an AsyncContext
 * and reads back its result. Helpers build query specs, filters, predicates and sort criteria.
 * rows turns a result set into lists of value strings, so the assertions compare plain text. The
 * tests cover the schema, filter and sort rules, limits and counts, errors, the feature switch,
 * the session's end and capacity summed per cluster.
 */
package com.vmware.pbm.dataprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.cis.SessionProvider;
import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter;
import com.vmware.cis.data.provider.ResourceModelTypes.Filter.LogicalOperator;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate;
import com.vmware.cis.data.provider.ResourceModelTypes.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.provider.ResourceModelTypes.QuerySpec;
import com.vmware.cis.data.provider.ResourceModelTypes.ResultSet;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion;
import com.vmware.cis.data.provider.ResourceModelTypes.SortCriterion.SortDirection;
import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.cis.data.provider.metadata.SchemaTypes.SchemaInfo;
import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.sps.ServiceStart;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.vc.VcStandIn;

class DataProviderTest {
   private static final String USER = "dpuser17";
   private static final String FEATURE = "feature.pbmDataProvider";
   /**
    * The two model names the schema lists; a query may name only one of them.
    */
   private static final String PROFILE = Constants.RESOURCE_MODEL_PROFILE.getValue();
   private static final String CAPACITY =
         Constants.RESOURCE_MODEL_PROFILE_CAPACITY_INFO_FOR_CLUSTER.getValue();

   private PbmLocalService pbm;
   private char[] session;

   @BeforeEach
   void start() throws Exception {
      // The user and its privileges are set before start; the session opened at the end of start
      // belongs to this user.
      VcStandIn.get().set("user", USER, "privileges", "System.View,StorageProfile.View");
      System.setProperty(FEATURE, "true");
      System.setProperty("kv.store.dir", Files.createTempDirectory("kv").toString());
      System.setProperty("pbm.config", "pbm-spring-config.xml");
      pbm = PbmLocalService.initInstance(
            CommonSpringService.createSpringAppContext("common-spring-config.xml", null));
      pbm.run();
      pbm.createSystemProfiles();
      // create runs with a null session in its context, since the field is assigned only from
      // create's result.
      session = call(bean(SessionProvider.class)::create);
   }

   @AfterEach
   void stop() {
      System.clearProperty(FEATURE);
      pbm.stop();
   }

   private <T> T bean(Class<T> type) {
      return pbm.getSpringService().getBean(type);
   }

   /** Calls the provider as the vAPI server would, in the session of the test user. */
   private <T> T call(Consumer<AsyncContext<T>> method) {
      AsyncContext<T> context = new AsyncContext<>(USER, session);
      method.accept(context);
      return context.getResult();
   }

   private static QuerySpec spec(String model, String... properties) {
      QuerySpec spec = new QuerySpec();
      spec.setResourceModels(List.of(model));
      spec.setProperties(List.of(properties));
      return spec;
   }

   private static Filter filter(LogicalOperator operator, PropertyPredicate... criteria) {
      Filter filter = new Filter();
      filter.setOperator(operator);
      filter.setCriteria(List.of(criteria));
      return filter;
   }

   private static PropertyPredicate where(String property, ComparisonOperator operator,
         Boolean ignoreCase, String... values) {
      PropertyPredicate predicate = new PropertyPredicate();
      predicate.setProperty(property);
      predicate.setOperator(operator);
      predicate.setIgnoreCase(ignoreCase);
      // Single-value operators take only values[0] as comparableValue; IN and NOT_IN take every
      // value as comparableList.
      if (operator != ComparisonOperator.IN && operator != ComparisonOperator.NOT_IN) {
         predicate.setComparableValue(new StringValue(values[0]));
      } else {
         predicate.setComparableList(Arrays.stream(values).map(StringValue::new)
               .collect(Collectors.toList()));
      }
      return predicate;
   }

   private static SortCriterion sort(String property, SortDirection direction, Boolean ignoreCase) {
      SortCriterion sort = new SortCriterion();
      sort.setProperty(property);
      sort.setSortDirection(direction);
      sort.setIgnoreCase(ignoreCase);
      return sort;
   }

   private static List<List<String>> rows(ResultSet result) {
      // Values come back in the order of the spec's properties, so tests can index a row by
      // position; an unset value prints as "<unset>".
      return result.getItems().stream().map(item -> item.getPropertyValues().stream()
            .map(DataValue::toString).collect(Collectors.toList())).collect(Collectors.toList());
   }

   private List<List<String>> names(QuerySpec spec) {
      return rows(call(c -> bean(ResourceModelProvider.class).query(spec, c)));
   }

   @Test
   void schemaListsBothModelsAndTheirProperties() {
      SchemaInfo schema = call(bean(SchemaProvider.class)::get);
      assertEquals(Set.of(PROFILE, CAPACITY), schema.getModels().keySet());
      assertEquals(Set.of("@modelKey", "@type", "profileId", "profileName", "description",
            "creationTime", "lastUpdatedTime", "subProfiles", "generationId",
            "systemCreatedProfileType"), schema.getModels().get(PROFILE).getProperties().keySet());
      assertEquals(Set.of("@modelKey", "@type", "clusterIdToProfileId", "clusterId", "profileId",
            "profileName", "totalCapacity", "totalFreeCapacity", "datastores"),
            schema.getModels().get(CAPACITY).getProperties().keySet());
   }

   @Test
   void storageProfileQueryFiltersSortsAndLimitsSystemProfiles() {
      QuerySpec byName = spec(PROFILE, "@modelKey", "profileName", "@type", "generationId",
            "subProfiles");
      byName.setFilter(filter(null, where("profileName", ComparisonOperator.EQUAL, null,
            DefaultProfileEnums.VSAN.profileName())));
      List<List<String>> vsan = names(byName);
      // The first four values are the VSAN profile's id, its name, the model type for @type and
      // generationId "0"; subProfiles, fifth, is checked only for its rule text.
      assertEquals(List.of(DefaultProfileEnums.VSAN.profileId().getUniqueId(),
            "vSAN Default Storage Policy", PROFILE, "0"), vsan.get(0).subList(0, 4));
      assertTrue(vsan.get(0).get(4).contains("{id=hostFailuresToTolerate, value=1}"));

      // "policy" sorts after "Policy": the three last names of the seven management policies.
      QuerySpec like = spec(PROFILE, "profileName");
      // The trailing % makes LIKE a prefix match.
      like.setFilter(filter(LogicalOperator.AND,
            where("profileName", ComparisonOperator.LIKE, null, "Management Storage%")));
      like.setSortCriteria(List.of(sort("profileName", SortDirection.DESCENDING, null)));
      like.setLimit(3L);
      like.setReturnTotalCount(true);
      ResultSet result = call(c -> bean(ResourceModelProvider.class).query(like, c));
      // The total counts all seven matches, though the limit trims the items to three.
      assertEquals(7L, result.getTotalCount());
      assertEquals(List.of(List.of("Management Storage policy - Thin"),
            List.of("Management Storage policy - Encryption"),
            List.of("Management Storage Policy - Stretched Lite")), rows(result));
   }

   @Test
   void filterAndSortRules() {
      // IN matches a part of the value; OR joins the criteria; ignoreCase sorts "policy" in place.
      QuerySpec in = spec(PROFILE, "profileName");
      // "Thin" and "Large" match by part of the name; the EQUAL with ignoreCase true matches the
      // VVol profile despite the upper-case value.
      in.setFilter(filter(LogicalOperator.OR,
            where("profileName", ComparisonOperator.IN, null, "Thin", "Large"),
            where("profileName", ComparisonOperator.EQUAL, true, "VVOL NO REQUIREMENTS POLICY")));
      in.setSortCriteria(List.of(sort("profileName", SortDirection.ASCENDING, true)));
      assertEquals(List.of(List.of("Management Storage Policy - Large"),
            List.of("Management Storage policy - Thin"), List.of("VVol No Requirements Policy")),
            names(in));

      QuerySpec notLike = spec(PROFILE, "profileName");
      // With a null operator both criteria must hold, since only names matching neither survive;
      // without ignoreCase, "VVol" sorts before "vSAN" because 'V' precedes 'v'.
      notLike.setFilter(filter(null, where("profileName", ComparisonOperator.NOT_LIKE, true,
            "%MANAGEMENT%"), where("profileName", ComparisonOperator.NOT_IN, null, "PMem")));
      notLike.setSortCriteria(List.of(sort("profileName", SortDirection.ASCENDING, false)));
      assertEquals(List.of(List.of("VVol No Requirements Policy"),
            List.of("vSAN Default Storage Policy")), names(notLike));

      // A wildcard inside the LIKE template cannot be matched.
      QuerySpec inner = spec(PROFILE, "profileName");
      inner.setFilter(filter(null, where("profileName", ComparisonOperator.LIKE, null, "vSAN%Policy")));
      // A % in the middle of the template makes the query fail with InvalidArgument instead of
      // returning rows.
      assertThrows(InvalidArgument.class, () -> names(inner));
   }

   /** A user-made profile has no system-created type; its range rule is given as a range. */
   @Test
   void userProfileWithoutSystemTypeAndRangeRule() {
      ServiceStart.insertProfile(pbm, "dp17-user", ServiceStart.rule("dp17", "size", new Range(1L, 5L)));
      QuerySpec spec = spec(PROFILE, "profileName", "subProfiles");
      // NOT_IN drops the three listed system types, leaving the user profile and the VVol profile;
      // ascending order on that type puts the user profile, which has none, first.
      spec.setFilter(filter(null, where("systemCreatedProfileType", ComparisonOperator.NOT_IN, null,
            "Vmc", "Vsan", "Pmem")));
      spec.setSortCriteria(List.of(sort("systemCreatedProfileType", SortDirection.ASCENDING, null)));
      List<List<String>> rows = names(spec);
      assertEquals(List.of("dp17-user", DefaultProfileEnums.VVOL.profileName()),
            rows.stream().map(row -> row.get(0)).collect(Collectors.toList()));
      // The message argument prints the actual subProfiles text if the check fails.
      assertTrue(rows.get(0).get(1).contains("RANGE{min=1, max=5}"), rows.get(0).get(1));
   }

   @Test
   void twoModelsOrUnknownPropertyIsAnError() {
      QuerySpec twoModels = spec(PROFILE, "profileName");
      twoModels.setResourceModels(List.of(PROFILE, CAPACITY));
      // Two models are refused with this exact message; an unknown property raises
      // IllegalArgumentException instead of InvalidArgument.
      InvalidArgument e = assertThrows(InvalidArgument.class, () -> names(twoModels));
      assertEquals("Unexpected value for parameter: QuerySpec.ResourceModels",
            e.getMessages().get(0).getDefaultMessage());

      assertThrows(IllegalArgumentException.class,
            () -> names(spec(PROFILE, "profileName", "noSuchProperty")));
   }

   @Test
   void featureOffGivesEmptySchemaAndResult() {
      // Clearing after start is enough: the schema then has null models and the query returns no
      // items and a total of 0.
      System.clearProperty(FEATURE);
      assertNull(call(bean(SchemaProvider.class)::get).getModels());
      QuerySpec spec = spec(PROFILE, "profileName");
      spec.setReturnTotalCount(true);
      ResultSet result = call(c -> bean(ResourceModelProvider.class).query(spec, c));
      assertEquals(List.of(), result.getItems());
      assertEquals(0L, result.getTotalCount());
   }

   @Test
   void sessionIsOpenedAndClosed() {
      QuerySpec spec = spec(PROFILE, "profileName");
      assertEquals(DefaultProfileEnums.values().length - 1, names(spec).size());
      // get fails with ServiceUnavailable here; after delete the same query returns no rows, so
      // results depend on the open session.
      assertThrows(ServiceUnavailable.class, () -> call(bean(SessionProvider.class)::get));
      call(bean(SessionProvider.class)::delete);
      assertEquals(List.of(), names(spec));
   }

   /** The placement solver answers which profiles fit the datastores of each cluster. */
   @Test
   void capacityIsSummedPerClusterAndCompatibleProfile() {
      VcStandIn vc = VcStandIn.get();
      // dp17-c1 holds ds1 (capacity 100, free 40) and ds2 (50, 10), giving 150 and 50; dp17-c2
      // holds ds2 only, giving 50 and 10.
      vc.put("datastore", "dp17-ds1", Map.of("name", "ds1", "type", "VMFS", "capacity", "100",
            "freeSpace", "40"));
      vc.put("datastore", "dp17-ds2", Map.of("name", "ds2", "type", "VSAN", "capacity", "50",
            "freeSpace", "10"));
      vc.set("cluster", "dp17-c1", "datastores", "dp17-ds1,dp17-ds2");
      vc.set("cluster", "dp17-c2", "datastores", "dp17-ds2");
      // The model has no description: an unset value keeps the later values in place.
      QuerySpec spec = spec(CAPACITY, "@modelKey", "profileName", "description", "totalCapacity",
            "totalFreeCapacity");
      // "%:dp17-c%" matches the clusterId of both test clusters.
      spec.setFilter(filter(null, where("clusterId", ComparisonOperator.LIKE, null, "%:dp17-c%")));
      spec.setSortCriteria(List.of(sort("@modelKey", SortDirection.ASCENDING, null)));
      try {
         // No VASA provider serves these datastores: only the VVol profile, without rules, fits.
         String vvol = ":" + DefaultProfileEnums.VVOL.profileId().getUniqueId();
         String guid = ":" + vc.getVcGuid();
         String c1 = "ClusterComputeResource:dp17-c1" + guid;
         String c2 = "ClusterComputeResource:dp17-c2" + guid;
         String name = DefaultProfileEnums.VVOL.profileName();
         assertEquals(List.of(List.of(c1 + vvol, name, "<unset>", "150", "50"),
               List.of(c2 + vvol, name, "<unset>", "50", "10")),
               names(spec));
      } finally {
         // The clusters are removed in finally so a failed assertion still takes them out of
         // VcStandIn; the datastores stay.
         vc.remove("cluster", "dp17-c1");
         vc.remove("cluster", "dp17-c2");
      }
   }
}
