/*
 * Base data holder for storage profiles: each field has a plain getter and setter with no checks,
 * and subclasses such as the capability based profile add category, constraints and generation on
 * top.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/**
 * Base of the storage profiles: identifier, name and time of the last update.
 */
public class Profile extends DataObject {
   private static final long serialVersionUID = 1L;

   private ProfileId profileId;
   private String name;
   private String description;
   /**
    * The Calendar is stored and returned by reference, so a caller changing the returned object
    * changes this profile's value too.
    */
   private Calendar lastUpdatedTime;

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Calendar getLastUpdatedTime() {
      return lastUpdatedTime;
   }

   public void setLastUpdatedTime(Calendar lastUpdatedTime) {
      this.lastUpdatedTime = lastUpdatedTime;
   }
}
