package com.vmware.pbm.compliance;

import com.google.common.base.Preconditions;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.LoggerUtil;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Level;

/**
 * EntitySubject is a class of the domain objects typically representing
 * some VMs/Disks/Hosts inside VCs belong to the SPBM tenant, which are used
 * as the internal SPBM domain objects. These objects work as containers
 * holding differnent objects and complementing the compliance service's
 * core internal communication.<br>
 *
 * Besides some basic information like storageId, schemaNamespace, entity, profile,
 * etc, it also stores other informaton useful for callers:
 * <ol>
 * <li>hub: the PlacementHub property of the DS MO</li>
 * <li>tagInfo: the ArrayOfTagInformation property of the DS MO</li>
 * <li>vmObject: the soap object of the VM MO to which this Disk/Swap belongs</li>
 * <li>vmInstanceUuid: the instance id of the VM MO to which this Disk/swap belongs</li>
 * <li>datastoreType</li>
 * <li>isOnVsan: a flag</li>
 * <li>isOnVsanD: a flag</li>
 * </ol>
 *
 */
public class EntitySubject implements Loggable, Serializable {
   /**
    * Public constant, not read in this class.
    */
   public final static int LOGGING_BATCH_SIZE = 500;

   private static final long serialVersionUID = 1L;
   private String storageId;
   private String schemaNamespace;
   private ServerObjectRef entity;
   /**
    * Transient, so a serialized copy loses the profile; serialize() puts it back on the in-memory
    * clone.
    */
   private transient Profile profile; //Profile is not serializable
   private Exception errorCause;

   //Some VC specific properties that we may need. Place for a better design.
   private PlacementHub hub;
   private TagInformation[] tagInfo;
   private String vmObject;
   private String vmInstanceUuid;
   private boolean isOnObjectBasedStorage;
   private boolean isOnVsan;
   private boolean isOnVsanD;
   private boolean isVsanFileService;
   private String datastoreType;
   /**
    * Constructor.
    * @param entity
    * @param storageId
    * @param schemaNamespace
    * @param profile
    */
   public EntitySubject(ServerObjectRef entity, String storageId,
                        String schemaNamespace, Profile profile) {
      this.storageId = storageId;
      this.schemaNamespace = schemaNamespace;
      this.entity = entity;
      this.profile = profile;

      // Some checks
      Preconditions.checkNotNull(entity, "entity");
      Preconditions.checkNotNull(entity.getKey(), "entityKey");
   }

   /**
    * getter for storageId.
    * @return storage Id.
    */
   public String getStorageId() {
      return storageId;
   }

   /**
    * setter for storage Id.
    * @param storageId Id to be set.
    */
   public void setStorageId(String storageId) {
      this.storageId = storageId;
   }

   /**
    * getter for entity.
    * @return {@link ServerObjectRef}
    */
   public ServerObjectRef getEntity() {
      return entity;
   }

   /**
    * setter for entity.
    * @param entity {@link ServerObjectRef}
    */
   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   /**
    * getter for {@link Profile}
    * @return {@link Profile}
    */
   public Profile getProfile() {
      return profile;
   }

   /**
    * setter for {@link Profile}
    * @param profile {@link Profile}
    */
   public void setProfile(Profile profile) {
      this.profile = profile;
   }

   /**
    * getter for {@link Exception}
    * @return {@link Exception}
    */
   public Exception getErrorCause() {
      return errorCause;
   }

   /**
    * setter for {@link Exception}
    * @param errorCause {@link Exception}
    */
   public void setErrorCause(Exception errorCause) {
      this.errorCause = errorCause;
   }

   /**
    * getter for vmObject
    * @return vmObject
    */
   public String getVmObject() {
      return vmObject;
   }

   /**
    * setter for vmObject.
    * @param vmObject vmOject to be set.
    */
   public void setVmObject(String vmObject) {
      this.vmObject = vmObject;
   }

   /**
    * getter for VMInstance Uuid.
    * @return VMInstance Uuid.
    */
   public String getVmInstanceUuid() {
      return vmInstanceUuid;
   }

   /**
    * setter for VMInstnace Uuid.
    * @param vmInstanceUuid Uuid to be set.
    */
   public void setVmInstanceUuid(String vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }

   /**
    * getter for {@link PlacementHub}
    * @return {@link PlacementHub}
    */
   public PlacementHub getHub() {
      return hub;
   }

   /**
    * setter for {@link PlacementHub}.
    * @param hub {@link PlacementHub}
    */
   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }

   /**
    * getter for {@link TagInformation}.
    * @return {@link TagInformation}
    */
   public TagInformation[] getTagInfo() {
      return tagInfo;
   }

   /**
    * setter for {@link TagInformation}.
    * @param tagInfo {@link TagInformation}
    */
   public void setTagInfo(TagInformation[] tagInfo) {
      this.tagInfo = tagInfo;
   }

   /**
    * getter for schema Namespace.
    * @return schema Namespace.
    */
   public String getSchemaNamespace() {
      return schemaNamespace;
   }

   /**
    * setter for schema Namespace.
    * @param schemaNamespace Namespace to be set.
    */
   public void setSchemaNamespace(String schemaNamespace) {
      this.schemaNamespace = schemaNamespace;
   }

   /**
    * getter for isOnObjectBasedStorage flag.
    * @return isOnObjectBasedStorage.
    */
   public boolean isOnObjectBasedStorage() {
      return isOnObjectBasedStorage;
   }

   /**
    * setter for isOnObjectBasedStorage flag.
    * @param isOnObjectBasedStorage Flag value.
    */
   public void setOnObjectBasedStorage(boolean isOnObjectBasedStorage) {
      this.isOnObjectBasedStorage = isOnObjectBasedStorage;
   }

   /**
    * getter for Datastore Type.
    * @return Datastore Type
    */
   public String getDatastoreType() {
      return datastoreType;
   }

   /**
    * setter for Datastore Type.
    * @param datastoreType Datastore Type.
    */
   public void setDatastoreType(String datastoreType) {
      this.datastoreType = datastoreType;
   }

   /**
    * getter for flag isOnVsan.
    * flag to tell if the entity is on VSAN.
    * @return isOnVsan.
    */
   public boolean isOnVsan() {
      return isOnVsan;
   }

   /**
    * setter for flag isOnVsan.
    * @param isVsan Flag value.
    */
   public void setOnVsan(boolean isVsan) {
      this.isOnVsan = isVsan;
   }

   /**
    * getter for flag isOnVsanD.
    * flag to tell if the entity is on VSAN Direct.
    * @return isOnVsanD.
    */
   public boolean isOnVsanD() {
      return isOnVsanD;
   }

   /**
    * setter for flag isOnVsanD.
    * @param isVsanD Flag value.
    */
   public void setOnVsanD(boolean isVsanD) {
      this.isOnVsanD = isVsanD;
   }


   /**
    * getter for flag isVsanFileService
    * Flag to tell if the file service is enabled on this entity's VSAN cluster.
    * @return isVsanFileService.
    */
   public boolean isVsanFileService() {
      return isVsanFileService;
   }

   /**
    * setter for flag isVsanFileService
    * @param isVsanFileService Flag value.
    */
   public void setVsanFileService(boolean isVsanFileService) {
      this.isVsanFileService = isVsanFileService;
   }

   @Override
   public int hashCode() {
      // Hashes on the entity key alone, to match equals; two subjects for the same entity with
      // different storage or profile are equal. Changing the entity after adding to a hash set
      // breaks lookup.
      return entity.getKey().hashCode();
   }

   /**
    * Two EntitySubjects are equivalent if they have same entity ids
    */
   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Exact class match, so a subclass instance never equals an EntitySubject.
      if (this.getClass() != obj.getClass()) {
         return false;
      }

      String entityID = entity.getKey();
      final EntitySubject other = (EntitySubject) obj;
      String entityIdOther = other.getEntity().getKey();

      if (!entityID.equals(entityIdOther)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return toString(0, Level.TRACE);
   }

   /**
    * {@inheritDoc}
    */
   public String toString(int depth, Level level) {
      int levelInt = level.toInt();
      StringHelper helper = new StringHelper(this.getClass(), depth, level);

      // INFO and more detailed levels show entity, profile and any error cause; storage and VM
      // details below are added only at DEBUG or finer, unless the level requires the default
      // toString.
      if ((levelInt <= Level.INFO_INT) || LoggerUtil.requiresDefaultToString(level)) {
         helper.add("entity", entity);
         helper.add("profile", profile);
         if (errorCause != null) {
            helper.add("errorCause", errorCause);
         }
      }

      if ((levelInt <= Level.DEBUG_INT) || LoggerUtil.requiresDefaultToString(level)) {
         helper.add("storageId", storageId);
         helper.add("vmObject", vmObject);
         helper.add("vmInstanceUuid", vmInstanceUuid);
         helper.add("isOnObjectBasedStorage", isOnObjectBasedStorage);
         helper.add("schemaNamespace", schemaNamespace);
         helper.add("tagInfo", tagInfo);
         helper.add("datastoreType", datastoreType);
      }
      return helper.toString();
   }

   /**
    * Serializes this EntitySubject to its Persistence Representation.
    * @return {@link EntitySubject}
    */
   public EntitySubject serialize() {
      // Deep copy through Java serialization; every field not marked transient must be
      // Serializable or this throws.
      EntitySubject clone = SerializationUtils.clone(this);

      // If some object in entity subject is not serializable, and transient.
      // They would not be serialized and saved into database.
      // Add back the transient fields into clone entity subject in memory role.

      clone.setProfile(profile);
      // Puts back the original entity reference, so clone and source share the same
      // ServerObjectRef instead of a deserialized copy.
      clone.setEntity(entity);

      return clone;
   }
}
