package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The compatibility of one placement hub with a profile: compatible when it carries no error;
 * warnings, the matching resources (replication groups), how many objects fit and the resource
 * utilization may come with it.
 */
public class CompatibilityResult extends DataObject {
   private static final long serialVersionUID = 1L;

   private PlacementHub hub;
   private MatchingResources[] matchingResources;
   /**
    * Public and without a getter, so callers read the field directly; being a Long, it stays null
    * until set.
    */
   public Long howMany;
   private ResourceUtilization[] utilization;
   private Exception[] warning;
   /**
    * The hub counts as compatible only when this holds no error; warnings alone do not make it
    * incompatible.
    */
   private Exception[] error;

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }

   public MatchingResources[] getMatchingResources() {
      return matchingResources;
   }

   public void setMatchingResources(MatchingResources[] matchingResources) {
      this.matchingResources = matchingResources;
   }

   public void setHowMany(Long howMany) {
      this.howMany = howMany;
   }

   public ResourceUtilization[] getUtilization() {
      return utilization;
   }

   public void setUtilization(ResourceUtilization[] utilization) {
      this.utilization = utilization;
   }

   public Exception[] getWarning() {
      return warning;
   }

   public void setWarning(Exception[] warning) {
      this.warning = warning;
   }

   public Exception[] getError() {
      return error;
   }

   public void setError(Exception[] error) {
      this.error = error;
   }
}
