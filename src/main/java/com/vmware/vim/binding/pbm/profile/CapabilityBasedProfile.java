package com.vmware.vim.binding.pbm.profile;

/**
 * A storage profile built from capabilities: its category (requirement or resource), the resource
 * type it applies to, its generation and, for profiles the system creates, their kind.
 */
public class CapabilityBasedProfile extends Profile {
   private static final long serialVersionUID = 1L;

   /**
    * Categories of capability based profiles.
    */
   public enum ProfileCategoryEnum {
      REQUIREMENT,
      RESOURCE,
      /**
       * This is the category whose profiles carry a line of service; other categories leave it
       * null.
       */
      DATA_SERVICE_POLICY
   }

   /**
    * Kinds of profiles that the system creates.
    */
   public enum SystemCreatedProfileType {
      VsanDefaultProfile,
      VVolDefaultProfile,
      PmemDefaultProfile,
      VmcManagementProfile,
      VsanPMemDefaultProfile
   }

   /**
    * Category and system-created kind are Strings holding enum names, so nothing checks them
    * against ProfileCategoryEnum or SystemCreatedProfileType.
    */
   private String profileCategory;
   private ResourceType resourceType;
   private CapabilityConstraints constraints;
   /**
    * A primitive long, so an unset generation reads as 0 rather than null.
    */
   private long generationId;
   /**
    * Carries a kind only for profiles the system creates.
    */
   private String systemCreatedProfileType;
   private String lineOfService;

   public String getProfileCategory() {
      return profileCategory;
   }

   public void setProfileCategory(String profileCategory) {
      this.profileCategory = profileCategory;
   }

   public ResourceType getResourceType() {
      return resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }

   public long getGenerationId() {
      return generationId;
   }

   public void setGenerationId(long generationId) {
      this.generationId = generationId;
   }

   public String getSystemCreatedProfileType() {
      return systemCreatedProfileType;
   }

   public void setSystemCreatedProfileType(String systemCreatedProfileType) {
      this.systemCreatedProfileType = systemCreatedProfileType;
   }

   /** The line of service (e.g. REPLICATION) of a data service policy; null for others. */
   public String getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(String lineOfService) {
      this.lineOfService = lineOfService;
   }
}
