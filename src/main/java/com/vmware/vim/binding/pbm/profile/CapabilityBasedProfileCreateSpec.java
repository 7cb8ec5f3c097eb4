/*
 * Carries the five inputs for creating a capability based profile; all are set in one constructor
 * call and read back through getters, with no setters and no validation, so a spec made by the
 * no-argument constructor stays all null.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * What a new capability based profile is made of: its name, description, category (unset means
 * the default category), resource type and constraints.
 */
public class CapabilityBasedProfileCreateSpec extends DataObject {
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   /**
    * A null category is stored as it is; this unset value is what the class comment says stands
    * for the default category.
    */
   private String category;
   private ResourceType resourceType;
   private CapabilityConstraints constraints;

   public CapabilityBasedProfileCreateSpec() {
   }

   public CapabilityBasedProfileCreateSpec(String name, String description, String category,
         ResourceType resourceType, CapabilityConstraints constraints) {
      this.name = name;
      this.description = description;
      this.category = category;
      this.resourceType = resourceType;
      this.constraints = constraints;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getCategory() {
      return category;
   }

   public ResourceType getResourceType() {
      return resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }
}
