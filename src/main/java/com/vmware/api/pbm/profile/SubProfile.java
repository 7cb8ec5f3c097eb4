package com.vmware.api.pbm.profile;

import java.util.List;

import com.vmware.api.pbm.capability.CapabilityInstance;
import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of one rule set of a storage profile: its name and capabilities.
 */
public class SubProfile implements StaticStructure {
   private String name;
   /**
    * The capability instances of this rule set; the list is stored as given, not copied, and may
    * be null.
    */
   private List<CapabilityInstance> capability;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public List<CapabilityInstance> getCapability() {
      return capability;
   }

   public void setCapability(List<CapabilityInstance> capability) {
      this.capability = capability;
   }
}
