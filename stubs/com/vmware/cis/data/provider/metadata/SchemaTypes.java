/* Stand-in for the cis data provider schema types: schema -> models -> properties. */
package com.vmware.cis.data.provider.metadata;

import java.util.Map;

/**
 * Getters and setters only. Unlike the generated vAPI bindings, these classes do not implement
 * StaticStructure.
 */
public interface SchemaTypes {

   class SchemaInfo {
      private Map<String, ModelInfo> _models;

      public Map<String, ModelInfo> getModels() {
         return _models;
      }

      public void setModels(Map<String, ModelInfo> models) {
         _models = models;
      }
   }

   class ModelInfo {
      private Map<String, PropertyInfo> _properties;

      public Map<String, PropertyInfo> getProperties() {
         return _properties;
      }

      public void setProperties(Map<String, PropertyInfo> properties) {
         _properties = properties;
      }
   }

   class PropertyInfo {
      public enum PropertyType {
         ID, STRING, LONG
      }

      private boolean _filterable;
      private PropertyType _type;

      public boolean getFilterable() {
         return _filterable;
      }

      public void setFilterable(boolean filterable) {
         _filterable = filterable;
      }

      public PropertyType getType() {
         return _type;
      }

      public void setType(PropertyType type) {
         _type = type;
      }
   }
}
