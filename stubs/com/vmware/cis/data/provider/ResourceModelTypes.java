/*
 * Stand-in for the cis data provider query types: the query spec with its filter, sort criteria
 * and paging, and the result set of resource items (property values in the order asked for).
 */
package com.vmware.cis.data.provider;

import java.util.List;

import com.vmware.vapi.data.DataValue;

/**
 * Plain holders of fields with getters and setters. Unlike the generated vAPI binding structures,
 * these classes do not implement StaticStructure, so StaticStructure._getDataValue cannot turn
 * them into a StructValue.
 */
public interface ResourceModelTypes {

   class QuerySpec {
      private List<String> _resourceModels;
      private List<String> _properties;
      private Filter _filter;
      private List<SortCriterion> _sortCriteria;
      private Long _offset;
      private Long _limit;
      private Boolean _returnTotalCount;

      public List<String> getResourceModels() {
         return _resourceModels;
      }

      public void setResourceModels(List<String> resourceModels) {
         _resourceModels = resourceModels;
      }

      public List<String> getProperties() {
         return _properties;
      }

      public void setProperties(List<String> properties) {
         _properties = properties;
      }

      public Filter getFilter() {
         return _filter;
      }

      public void setFilter(Filter filter) {
         _filter = filter;
      }

      public List<SortCriterion> getSortCriteria() {
         return _sortCriteria;
      }

      public void setSortCriteria(List<SortCriterion> sortCriteria) {
         _sortCriteria = sortCriteria;
      }

      public Long getOffset() {
         return _offset;
      }

      public void setOffset(Long offset) {
         _offset = offset;
      }

      public Long getLimit() {
         return _limit;
      }

      public void setLimit(Long limit) {
         _limit = limit;
      }

      public Boolean getReturnTotalCount() {
         return _returnTotalCount;
      }

      public void setReturnTotalCount(Boolean returnTotalCount) {
         _returnTotalCount = returnTotalCount;
      }
   }

   class Filter {
      public enum LogicalOperator {
         AND, OR
      }

      private List<PropertyPredicate> _criteria;
      private LogicalOperator _operator;

      public List<PropertyPredicate> getCriteria() {
         return _criteria;
      }

      public void setCriteria(List<PropertyPredicate> criteria) {
         _criteria = criteria;
      }

      public LogicalOperator getOperator() {
         return _operator;
      }

      public void setOperator(LogicalOperator operator) {
         _operator = operator;
      }
   }

   class PropertyPredicate {
      /** A vAPI enumeration: one constant per value, getEnumValue() for switches. */
      public static final class ComparisonOperator {
         public enum Values {
            EQUAL, NOT_EQUAL, IN, NOT_IN, LIKE, NOT_LIKE, UNSET
         }

         public static final ComparisonOperator EQUAL = new ComparisonOperator(Values.EQUAL);
         public static final ComparisonOperator NOT_EQUAL = new ComparisonOperator(Values.NOT_EQUAL);
         public static final ComparisonOperator IN = new ComparisonOperator(Values.IN);
         public static final ComparisonOperator NOT_IN = new ComparisonOperator(Values.NOT_IN);
         public static final ComparisonOperator LIKE = new ComparisonOperator(Values.LIKE);
         public static final ComparisonOperator NOT_LIKE = new ComparisonOperator(Values.NOT_LIKE);
         public static final ComparisonOperator UNSET = new ComparisonOperator(Values.UNSET);

         private final Values _value;

         /**
          * The private constructor limits the type to the seven constants above. Unlike a
          * generated vAPI enumeration, this stub has no valueOf(String) to make a value from a
          * name.
          */
         private ComparisonOperator(Values value) {
            _value = value;
         }

         public Values getEnumValue() {
            return _value;
         }

         @Override
         public String toString() {
            return _value.name();
         }
      }

      private String _property;
      private ComparisonOperator _operator;
      private DataValue _comparableValue;
      private List<DataValue> _comparableList;
      private Boolean _ignoreCase;

      public String getProperty() {
         return _property;
      }

      public void setProperty(String property) {
         _property = property;
      }

      public ComparisonOperator getOperator() {
         return _operator;
      }

      public void setOperator(ComparisonOperator operator) {
         _operator = operator;
      }

      public DataValue getComparableValue() {
         return _comparableValue;
      }

      public void setComparableValue(DataValue comparableValue) {
         _comparableValue = comparableValue;
      }

      public List<DataValue> getComparableList() {
         return _comparableList;
      }

      public void setComparableList(List<DataValue> comparableList) {
         _comparableList = comparableList;
      }

      public Boolean getIgnoreCase() {
         return _ignoreCase;
      }

      public void setIgnoreCase(Boolean ignoreCase) {
         _ignoreCase = ignoreCase;
      }
   }

   class SortCriterion {
      public enum SortDirection {
         ASCENDING, DESCENDING
      }

      private String _property;
      private SortDirection _sortDirection;
      private Boolean _ignoreCase;

      public String getProperty() {
         return _property;
      }

      public void setProperty(String property) {
         _property = property;
      }

      public SortDirection getSortDirection() {
         return _sortDirection;
      }

      public void setSortDirection(SortDirection sortDirection) {
         _sortDirection = sortDirection;
      }

      public Boolean getIgnoreCase() {
         return _ignoreCase;
      }

      public void setIgnoreCase(Boolean ignoreCase) {
         _ignoreCase = ignoreCase;
      }
   }

   class ResourceItem {
      private List<DataValue> _propertyValues;

      public List<DataValue> getPropertyValues() {
         return _propertyValues;
      }

      public void setPropertyValues(List<DataValue> propertyValues) {
         _propertyValues = propertyValues;
      }
   }

   class ResultSet {
      private List<String> _properties;
      private List<ResourceItem> _items;
      private Long _totalCount;

      public List<String> getProperties() {
         return _properties;
      }

      public void setProperties(List<String> properties) {
         _properties = properties;
      }

      public List<ResourceItem> getItems() {
         return _items;
      }

      public void setItems(List<ResourceItem> items) {
         _items = items;
      }

      public Long getTotalCount() {
         return _totalCount;
      }

      public void setTotalCount(Long totalCount) {
         _totalCount = totalCount;
      }
   }
}
