/*
 * Describes profile constraints as an array of sub profiles, each a name plus capability
 * instances; a sub profile may also be a SubProfileWithCandidates that restricts it to listed
 * hubs, and both kinds fit in the same array since one extends the other.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Constraints given as sub profiles (rule sets), each a list of capabilities that must all be
 * met.
 */
public class SubProfileCapabilityConstraints extends CapabilityConstraints {
   private static final long serialVersionUID = 1L;

   /**
    * One rule set: a name and its capabilities.
    */
   public static class SubProfile extends DataObject {
      private static final long serialVersionUID = 1L;

      private String name;
      private CapabilityInstance[] capability;

      public SubProfile() {
      }

      public SubProfile(String name, CapabilityInstance[] capability) {
         this.name = name;
         this.capability = capability;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public CapabilityInstance[] getCapability() {
         return capability;
      }

      public void setCapability(CapabilityInstance[] capability) {
         this.capability = capability;
      }
   }

   /**
    * A rule set that only the candidate hubs may satisfy.
    */
   public static class SubProfileWithCandidates extends SubProfile {
      private static final long serialVersionUID = 1L;

      private PlacementHub[] candidateHubs;

      /**
       * Unlike SubProfile it has no no-argument constructor, so it is always built with its name,
       * capabilities and candidate hubs in one call; the candidate list has no setter afterwards.
       */
      public SubProfileWithCandidates(String name, CapabilityInstance[] capability,
            PlacementHub[] candidateHubs) {
         super(name, capability);
         this.candidateHubs = candidateHubs;
      }

      public PlacementHub[] getCandidateHubs() {
         return candidateHubs;
      }
   }

   /**
    * Held as given, without copying; it is null after the no-argument constructor, and the setter
    * replaces the whole list rather than adding to it.
    */
   private SubProfile[] subProfiles;

   public SubProfileCapabilityConstraints() {
   }

   public SubProfileCapabilityConstraints(SubProfile[] subProfiles) {
      this.subProfiles = subProfiles;
   }

   public SubProfile[] getSubProfiles() {
      return subProfiles;
   }

   public void setSubProfiles(SubProfile[] subProfiles) {
      this.subProfiles = subProfiles;
   }
}
