/*
 * Plain mutable vAPI holder for one storage profile. Every field is set and read through a
 * matching setter and getter, with no checks, copies or derived values. A field that was never set
 * reads as null.
 */
package com.vmware.api.pbm.profile;

import java.util.Calendar;
import java.util.List;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of a storage profile (requirement profile): its id, name, description, times,
 * rule sets (sub profiles), generation and system-created type.
 */
public class StorageProfile implements StaticStructure {
   private String profileId;
   private String profileName;
   private String description;
   /**
    * Calendar is mutable and kept by reference. A caller who changes the object passed to
    * setCreationTime or returned by getCreationTime changes this profile's time too.
    */
   private Calendar creationTime;
   /**
    * Shares the same reference behavior as creationTime: nothing is copied on set or get.
    */
   private Calendar lastUpdatedTime;
   /**
    * The list itself is stored, not a copy, so later changes to it are seen here. It is null when
    * unset, not empty.
    */
   private List<SubProfile> subProfiles;
   /**
    * Boxed Long, so null means no generation was set. Nothing here increments it.
    */
   private Long generationId;
   /**
    * Free-form string: no check ties it to a fixed set of values.
    */
   private String systemCreatedProfileType;

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public String getProfileName() {
      return profileName;
   }

   public void setProfileName(String profileName) {
      this.profileName = profileName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public Calendar getLastUpdatedTime() {
      return lastUpdatedTime;
   }

   public void setLastUpdatedTime(Calendar lastUpdatedTime) {
      this.lastUpdatedTime = lastUpdatedTime;
   }

   public List<SubProfile> getSubProfiles() {
      return subProfiles;
   }

   public void setSubProfiles(List<SubProfile> subProfiles) {
      this.subProfiles = subProfiles;
   }

   public Long getGenerationId() {
      return generationId;
   }

   public void setGenerationId(Long generationId) {
      this.generationId = generationId;
   }

   public String getSystemCreatedProfileType() {
      return systemCreatedProfileType;
   }

   public void setSystemCreatedProfileType(String systemCreatedProfileType) {
      this.systemCreatedProfileType = systemCreatedProfileType;
   }
}
