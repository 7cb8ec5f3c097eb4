package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A profile the system creates itself (a system default profile or a sample policy component):
 * its fixed id and attributes, and specs built from its policy file.
 */
public interface DefaultProfileSpecProvider {

   /**
    * Built from the policy file, which may be missing.
    */
   CapabilityBasedProfileCreateSpec newCapabilityBasedProfileCreateSpec()
      throws FileNotFoundException, PBMFault;

   CapabilityBasedProfileUpdateSpec newCapabilityBasedProfileUpdateSpec()
      throws FileNotFoundException, PBMFault;

   /**
    * Fixed id: the creator skips a spec whose id is already stored, so it must stay the same
    * across starts.
    */
   ProfileId profileId();

   String profileName();

   String profileNameSpace();

   String profileDescription();

   File defaultConfigurationFile();

   File defaultSchemaFile();

   String systemCreatedProfileTypeName();

   boolean isReadOnly();

   /**
    * Copied to the profile the creator builds.
    */
   long generationId();
}
