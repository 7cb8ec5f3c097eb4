/*
 * Defines sample storage policy components, three IO-shares levels and one encryption component,
 * in the same shape as DefaultProfileEnums but without an id lookup map or sentinel entry. Every
 * entry has a configuration file, a null schema file and a null system-created type name, is not
 * read-only, and has generation id 0. The spec builders parse each entry's classpath configuration
 * resource into capability constraints on every call, with no per-entry overrides.
 */
package com.vmware.pbm.constants;

import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants for Default Storage Policy Components
 */
public enum SamplePolicyComponentEnums implements DefaultProfileSpecProvider {

   /**
    * The three IO-shares entries share the "spm" namespace and differ only in id, names and
    * configuration file.
    */
   SIOCLPC("af341128-c89c-11e5-9956-625662870761", "Low IO shares allocation",
         "spm",
         "Storage policy component for Low SIOC controls",
         new File("siocLowPolicyComponent.xml"), null, null,
         false, 0),

   SIOCMPC("e4077d94-c627-11e5-9912-ba0be0483c18", "Normal IO shares allocation",
         "spm",
         "Storage policy component for Medium SIOC controls",
         new File("siocMediumPolicyComponent.xml"), null, null,
         false, 0),

   SIOCHPC("cb2bfe0e-c89c-11e5-9956-625662870761", "High IO shares allocation",
         "spm",
         "Storage policy component for High SIOC controls",
         new File("siocHighPolicyComponent.xml"), null, null,
         false, 0),

   /**
    * Uses its own "vmwarevmcrypt" namespace, unlike the IO-shares entries.
    */
   VMCRYPTPC("ad5a249d-cbc2-43af-9366-694d7664fa52", "Default encryption properties",
         "vmwarevmcrypt",
         "Storage policy component for VM and virtual disk encryption",
         new File("vmcryptPolicyComponent.xml"), null, null,
         false, 0),

   /**
    * The lone semicolon ends the constant list; new entries go above it, each followed by a comma.
    */
   ;

   protected static final Logger log = LoggerFactory.getLogger(SamplePolicyComponentEnums.class);

   private final ProfileId profileId;

   private final String nameOfProfile;

   private final String nameSpace;

   private final String description;

   private final File defaultConfigurationFile;

   private final File defaultSchemaFile;

   /**
    * Null for every entry here, so systemCreatedProfileTypeName returns null.
    */
   private final String systemCreatedProfileTypeName;

   private boolean isReadOnly;

   private long generationId;

   /**
    * Matches the constant's name case-insensitively; "vmcryptpc" matches VMCRYPTPC, but the
    * profile name does not.
    */
   public boolean equalsIgnoreCase(String otherName) {
      return this.name().equalsIgnoreCase(otherName);
   }

   private SamplePolicyComponentEnums(final String uuid,
         String nameOfProfile,
         String nameSpace,
         String description,
         final File configFile,
         final File defaultSchemaFile,
         final String systemCreatedProfileTypeName,
         final boolean isReadOnly,
         final long generationId) {
      // The UUID round trip rejects a malformed literal at class initialization and stores the
      // canonical lower-case form.
      this.profileId = new ProfileId(UUID.fromString(uuid).toString());
      this.nameOfProfile = nameOfProfile;
      this.nameSpace = nameSpace;
      this.description = description;
      this.defaultConfigurationFile = configFile;
      this.defaultSchemaFile = defaultSchemaFile;
      this.systemCreatedProfileTypeName = systemCreatedProfileTypeName;
      this.isReadOnly = isReadOnly;
      this.generationId = generationId;
   }

   /**
    * Loads the constraints from the classpath resource named by the configuration file's name;
    * since every entry has a file, this runs for all of them.
    */
   protected CapabilityConstraints defaultCapabilityConstraints() throws FileNotFoundException, PBMFault {
      log.debug("Default configuration file name {}", this.defaultConfigurationFile);
      try (InputStream inputStream = getClass().getClassLoader()
            .getResourceAsStream(this.defaultConfigurationFile.getName())) {
         if (inputStream == null) {
            // Being an IOException, this is caught below after logging and reaches callers wrapped
            // in a PBMFault.
            final FileNotFoundException e = new FileNotFoundException(
                  String.format("%s is not found!", this.defaultConfigurationFile.getName()));
            log.error(
                  "{} is absent!, so no storage policy component set!!",
                  this.defaultConfigurationFile, e);
            throw e;
         } else {
            // Parses the resource as the vmodl type of SubProfileCapabilityConstraints and casts
            // it to CapabilityConstraints.
            return (CapabilityConstraints) QsUtils.getVmodlObjectFromStream(
                  inputStream,
                  QsUtils.getVmodlField(new SubProfileCapabilityConstraints()));
         }
      } catch (IllegalStateException | IOException e) {
         // The fault message names the component, and the cause keeps the original exception for
         // diagnosis.
         final PBMFault fault = new PBMFault();
         fault.setMessage(String.format("%s not found", this.nameOfProfile));
         fault.setFaultCause(e);
         log.error("Exception reading sample policy component config", e);
         throw fault;
      }
   }

   /**
    * Builds a storage-type create spec with null as the third argument and constraints reloaded
    * from the resource on this call.
    */
   @Override
   public CapabilityBasedProfileCreateSpec newCapabilityBasedProfileCreateSpec()
         throws FileNotFoundException, PBMFault {
      return new CapabilityBasedProfileCreateSpec(
            this.nameOfProfile,
            this.description,
            null,
            new ResourceType(ResourceTypeEnum.STORAGE.toString()),
            this.defaultCapabilityConstraints());
   }

   /**
    * Builds an update spec carrying the name, description and freshly loaded constraints; read
    * failures propagate as PBMFault.
    */
   @Override
   public CapabilityBasedProfileUpdateSpec newCapabilityBasedProfileUpdateSpec()
         throws FileNotFoundException, PBMFault {
      return new CapabilityBasedProfileUpdateSpec(
            this.nameOfProfile,
            this.description,
            defaultCapabilityConstraints());
   }

   @Override
   public ProfileId profileId() {
      return this.profileId;
   }

   @Override
   public String profileName() {
      return this.nameOfProfile;
   }

   @Override
   public String profileNameSpace() {
      return this.nameSpace;
   }

   @Override
   public String profileDescription() {
      return this.description;
   }

   @Override
   public File defaultConfigurationFile() {
      return this.defaultConfigurationFile;
   }

   @Override
   public File defaultSchemaFile() {
      return this.defaultSchemaFile;
   }

   @Override
   public String systemCreatedProfileTypeName() {
      return systemCreatedProfileTypeName;
   }

   @Override
   public boolean isReadOnly() {
      return isReadOnly;
   }

   @Override
   public long generationId() {
      return this.generationId;
   }

}
