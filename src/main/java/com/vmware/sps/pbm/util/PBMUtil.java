package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Static helpers of the storage policy service.
 */
public final class PBMUtil {

   private static final String DISK_KEY_SEPARATOR = ":";

   private static final String SCHEMA_ID_SEPARATOR = "_";

   private static final String SYSTEM_LABEL = "SystemLabel";

   private PBMUtil() {
   }

   /**
    * The id under which a capability schema is registered: its namespace and version, e.g.
    * "com.vmware.storageprofile.std_1.0". It starts with the namespace, as
    * Namespace.isIOFilterSchema expects.
    */
   public static String getSchemaId(String namespace, String version) {
      return namespace + SCHEMA_ID_SEPARATOR + version;
   }

   /**
    * The text form of a VMODL object, for logs: its type and field values.
    */
   public static String serializeObject(Object object) {
      return String.valueOf(object);
   }

   /**
    * Splits a virtual disk key "vmId:diskKey" (e.g. "vm-12:2000") at its first ':'.
    *
    * @return the VM id as key and the disk key as value
    * @throws IllegalArgumentException if the key is null or has no ':'
    */
   public static KeyValue parseVirtualDiskKey(String virtualDiskKey) {
      int index = virtualDiskKey == null ? -1 : virtualDiskKey.indexOf(DISK_KEY_SEPARATOR);
      if (index == -1) {
         throw new IllegalArgumentException("Invalid virtual disk key: " + virtualDiskKey);
      }
      return new KeyValue(virtualDiskKey.substring(0, index),
            virtualDiskKey.substring(index + DISK_KEY_SEPARATOR.length()));
   }

   /**
    * The resource profile of one storage capability of a VASA 1.0 provider of the namespace: one
    * rule set with the capability "SystemLabel" of the provider's legacy schema namespace, whose
    * value is the capability name. Its id is derived from the schema namespace and the name, so a
    * new sync gives the same id.
    */
   public static CapabilityBasedProfile getCapabilityBasedProfile(String namespace, String name,
         String detail) {
      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
      CapabilityInstance capability = new CapabilityInstance(
            new CapabilityMetadata.UniqueId(schemaNamespace, SYSTEM_LABEL),
            new ConstraintInstance[] { new ConstraintInstance(
                  new PropertyInstance[] { new PropertyInstance(SYSTEM_LABEL, name) }) });
      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      profile.setProfileId(new ProfileId(UUID.nameUUIDFromBytes(
            (schemaNamespace + SCHEMA_ID_SEPARATOR + name).getBytes(StandardCharsets.UTF_8))
            .toString()));
      profile.setName(name);
      profile.setDescription(detail);
      profile.setProfileCategory(CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.name());
      profile.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE.name()));
      profile.setConstraints(new SubProfileCapabilityConstraints(
            new SubProfileCapabilityConstraints.SubProfile[] {
                  new SubProfileCapabilityConstraints.SubProfile(name,
                        new CapabilityInstance[] { capability }) }));
      return profile;
   }
}
