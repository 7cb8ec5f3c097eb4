/*
 * Defines the built-in default storage profiles, each with a fixed id, name, namespace,
 * description, classpath configuration file, optional schema file, system-created type name,
 * read-only flag and generation id. At class initialization every entry's id is parsed into a UUID
 * key of an immutable map, which getEnum and isDefaultProfile use to resolve string ids, falling
 * back to NONE. The spec builders call defaultCapabilityConstraints, which by default parses the
 * entry's configuration resource; VVOL overrides it to return empty constraints, and NONE
 * overrides it to throw.
 */
package com.vmware.pbm.constants;

import com.google.common.collect.ImmutableMap;
import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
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
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants for Default Profiles for all the datastores
 */
public enum DefaultProfileEnums implements DefaultProfileSpecProvider {

   /**
    * Sentinel returned by getEnum for unknown or malformed ids; it has no configuration file, so
    * it overrides the loader to throw UnsupportedOperationException, and building a create or
    * update spec for it fails.
    */
   NONE("00000000-0000-0000-0000-000000000000", "", "", "Dummy Profile", null, null, "", false, 0) {
      @Override
      protected CapabilityConstraints defaultCapabilityConstraints() {
         throw new UnsupportedOperationException();
      }
   },

   //vSAN
   VSAN("aa6d5a82-1c88-45da-85d3-3d74b91a5bad", "vSAN Default Storage Policy",
         Namespace.VSAN_NAMESPACE, "Storage policy used as default for vSAN datastores",
         new File("vSanDefaultProfile.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VsanDefaultProfile.toString(),
         false, 0),

   //VMC Stuff
   VMCREGULAR("bb7e6b13-2d99-46eb-96e4-3d85c91a5bde", "Management Storage Policy - Regular",
         Namespace.VSAN_NAMESPACE, "Management Storage policy used for VMC regular cluster",
         new File("vmcManagementProfileRegular.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
         true, 1),

   /**
    * All VMC entries share the VmcManagementProfile type name, so only their ids, names and
    * configuration files tell them apart.
    */
   VMCTHIN("b6423670-8552-66e8-adc1-fa6ae01abeac", "Management Storage policy - Thin",
         Namespace.VSAN_NAMESPACE, "Management Storage policy used for VMC regular cluster which requires THIN provisioning",
         new File("vmcManagementProfileThin.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
         true, 0),

   VMCENCRYPTION("b1263970-8662-69e2-adc6-fa8ae01abecc", "Management Storage policy - Encryption",
         Namespace.VSAN_NAMESPACE, "Management Storage policy used for encrypting VM",
         new File("vmcManagementProfileEncryption.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
         true, 0),

   /**
    * Like VMCREGULAR, this entry has generation id 1; every other entry uses 0.
    */
   VMCLARGE("cd8f7c94-3e11-67fc-17f5-4e96d91a5beb", "Management Storage Policy - Large",
         Namespace.VSAN_NAMESPACE, "Management Storage policy used for VMC large cluster",
         new File("vmcManagementProfileLarge.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
         true, 1),

   VMCSTRETCHED("f31f2442-8247-4517-87c2-8d69d7a6c696", "Management Storage Policy - Stretched",
         Namespace.VSAN_NAMESPACE, "Management Storage policy used for VMC stretched cluster",
         new File("vmcManagementProfileStretched.xml"), null,
         CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
         true, 0),

   VMCSTRETCHEDLITE("d109de24-c966-428f-8da2-d281e6671e35", "Management Storage Policy - Stretched Lite",
           Namespace.VSAN_NAMESPACE, "Management Storage policy used for smaller VMC Stretched Cluster configuration.",
           new File("vmcManagementProfileStretchedLite.xml"), null,
           CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
           true, 0),

   VMCSINGLENODE("a9423670-7455-11e8-adc0-fa7ae01bbebc", "Management Storage Policy - Single Node",
           Namespace.VSAN_NAMESPACE, "Management Storage policy used for VMC single node cluster",
           new File("vmcManagementProfileSingleNode.xml"), null,
           CapabilityBasedProfile.SystemCreatedProfileType.VmcManagementProfile.toString(),
           true, 0),

   //VSAN Pmem
   VSANPMEM("375fbc97-e5cd-4c3a-ba58-f16f0307608f", "vSAN PMem Default Policy",
           Namespace.VSAN_NAMESPACE,
           "Default storage policy for vSAN PMem datastore. Virtual disk(s) will be placed on PMem. " +
                   "VM home directory will be kept on vSAN datastore.",
           new File("vSanPmemDefaultProfile.xml"), null,
           CapabilityBasedProfile.SystemCreatedProfileType.VsanPMemDefaultProfile.toString(),
           true, 0),

   //VVOLs
   VVOL("f4e5bade-15a2-4805-bf8e-52318c4ce443", "VVol No Requirements Policy", "",
         "Allow the datastore to determine the best placement strategy for storage objects",
         null, null,
         CapabilityBasedProfile.SystemCreatedProfileType.VVolDefaultProfile.toString(),
         true, 0) {
      // VVOL has no configuration file, so it skips the resource loader and returns a freshly
      // constructed CapabilityConstraints instead of parsing a resource.
      @Override
      protected CapabilityConstraints defaultCapabilityConstraints() throws FileNotFoundException, PBMFault {
         return new CapabilityConstraints();
      }
   },

   //hostLocal PMem
   PMEM("c268da1b-b343-49f7-a468-b1deeb7078e0", "Host-local PMem Default Storage Policy", "PMem",
           "Storage policy used as default for Host-local PMem datastores",
           new File("pMemDefaultProfile.xml"), new File("PMemCapabilitySchema.xml"),
           CapabilityBasedProfile.SystemCreatedProfileType.PmemDefaultProfile.toString(),
           true, 0)
   ;

   protected static final Logger log = LoggerFactory.getLogger(DefaultProfileEnums.class);

   /**
    * Declared after the constants, so NONE is already built when this runs; uuidFromString returns
    * it for malformed input, and because NONE's id is in the lookup map, such input resolves to
    * NONE.
    */
   private static final UUID noneUuid = UUID.fromString(NONE.profileId.uniqueId);

   /**
    * Keyed by parsed UUID rather than by string, so lookups match regardless of hex letter case;
    * an upper-case form of VSAN's id still resolves to VSAN.
    */
   private static final Map<UUID, DefaultProfileEnums> defaultProfileIdToEnumMap;

   static {
      // ImmutableMap.Builder.build rejects duplicate keys, so two entries sharing an id would make
      // class initialization fail with IllegalArgumentException.
      ImmutableMap.Builder<UUID, DefaultProfileEnums> builder = ImmutableMap.builder();
      for (DefaultProfileEnums defaultProfileEnum : DefaultProfileEnums.values()) {
         builder.put(UUID.fromString(defaultProfileEnum.profileId.uniqueId), defaultProfileEnum);
      }
      defaultProfileIdToEnumMap = builder.build();
   }

   /**
    * Parses the id, then looks it up; "not-a-uuid" becomes NONE's UUID and returns NONE, and a
    * well-formed id of no entry misses the map and also returns NONE.
    */
   public static DefaultProfileEnums getEnum(String profileId) {
      final UUID profileUUID = uuidFromString(profileId);
      if (defaultProfileIdToEnumMap.containsKey(profileUUID)) {
         return defaultProfileIdToEnumMap.get(profileUUID);
      } else {
         return NONE;
      }
   }

   /**
    * True only for ids of real entries; NONE's own id, malformed ids and unknown ids all give
    * false.
    */
   public static boolean isDefaultProfile(String profileId) {
      return getEnum(profileId) != NONE;
   }

   /**
    * UUID.fromString throws IllegalArgumentException on malformed text; that case maps to NONE's
    * UUID instead of reaching callers.
    */
   private static UUID uuidFromString(String uuidString) {
      try {
         return UUID.fromString(uuidString);
      } catch (IllegalArgumentException e) {
         //return the "no profile UUID"
         return noneUuid;
      }
   }

   private final ProfileId profileId;

   private final String nameOfProfile;

   /**
    * Empty for NONE and VVOL, the literal "PMem" for PMEM, and the vSAN namespace for the
    * remaining entries.
    */
   private final String nameSpace;

   private final String description;

   /**
    * Only the file's name is used, as a classpath resource name; it is null for NONE and VVOL,
    * whose overrides never read it.
    */
   private final File defaultConfigurationFile;

   /**
    * Null for every entry except PMEM.
    */
   private final File defaultSchemaFile;

   private final String systemCreatedProfileTypeName;

   private boolean isReadOnly;

   private final long generationId;

   /**
    * Compares against the constant's name, not the profile name: "vsan" matches VSAN, while "vSAN
    * Default Storage Policy" matches nothing.
    */
   public boolean equalsIgnoreCase(String otherName) {
      return this.name().equalsIgnoreCase(otherName);
   }

   private DefaultProfileEnums(final String uuid,
         final String nameOfProfile,
         final String nameSpace,
         final String description,
         final File configFile,
         final File defaultSchemaFile,
         final String systemCreatedProfileTypeName,
         final boolean isReadOnly,
         final long generationId) {
      // Round-tripping through UUID validates each literal at class initialization, where a
      // malformed one would fail enum loading, and stores the canonical lower-case text.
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
    * Loads this entry's capability constraints from the classpath resource named by the
    * configuration file's name, via the class loader of the entry's class, re-reading it on every
    * call.
    */
   protected CapabilityConstraints defaultCapabilityConstraints()
         throws FileNotFoundException, PBMFault {
      log.debug("Default configuration file name {}", this.defaultConfigurationFile);
      // Try-with-resources accepts a null resource and simply skips closing it, so the null check
      // inside is reached without an exception.
      try (InputStream inputStream = getClass().getClassLoader()
            .getResourceAsStream(this.defaultConfigurationFile.getName())) {
         if (inputStream == null) {
            // FileNotFoundException is an IOException, so after logging, this one is caught by the
            // handler below and rethrown wrapped in a PBMFault; callers see a PBMFault for a
            // missing resource.
            final FileNotFoundException e = new FileNotFoundException(
                  String.format("%s is not found!", this.defaultConfigurationFile.getName()));
            log.error(
                  "{} is absent!, so no default profile set!!",
                  this.defaultConfigurationFile, e);
            throw e;
         } else {
            // Parses the stream as the vmodl type of SubProfileCapabilityConstraints and casts the
            // result to CapabilityConstraints.
            return (CapabilityConstraints) QsUtils.getVmodlObjectFromStream(
                  inputStream,
                  QsUtils.getVmodlField(new SubProfileCapabilityConstraints()));
         }
      } catch (IllegalStateException | IOException e) {
         // The message names the profile, not the file; the original exception is kept as the
         // fault cause.
         final PBMFault fault = new PBMFault();
         fault.setMessage(String.format("%s not found", this.nameOfProfile));
         fault.setFaultCause(e);
         log.error("Exception reading default profile configuration", e);
         throw fault;
      }
   }

   /**
    * Builds a storage-type create spec from the name, description and freshly loaded constraints,
    * with null for the third argument; any loading failure propagates.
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
    * Uses the same constraint loading as the create spec, so it throws for NONE and returns empty
    * constraints for VVOL.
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
