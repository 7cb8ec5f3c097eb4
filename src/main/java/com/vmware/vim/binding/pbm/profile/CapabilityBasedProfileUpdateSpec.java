/*
 * Holds the three update values given to its constructor; the class has no getters or setters, so
 * its own methods can neither read nor change them afterwards.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The new name, description and constraints of a capability based profile.
 */
public class CapabilityBasedProfileUpdateSpec extends DataObject {
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   private CapabilityConstraints constraints;

   public CapabilityBasedProfileUpdateSpec() {
   }

   public CapabilityBasedProfileUpdateSpec(String name, String description,
         CapabilityConstraints constraints) {
      this.name = name;
      this.description = description;
      this.constraints = constraints;
   }
}
