/*
 * Holds one entity's profile association: the entity reference, the profile id, the default-policy
 * and auto-RG flags, and optional profile parameters, and it can be serialized and logged.
 * Equality and hashing use only the profile's unique id and the entity key, so two instances that
 * differ only in flags or parameters compare equal.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.base.Objects;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.StringHelper;

import java.io.Serializable;

import org.apache.log4j.Level;

public class EntityAssociationData implements Serializable, Loggable {
   /**
    * Changing this value makes previously serialized instances fail to deserialize.
    */
   private static final long serialVersionUID = 1L;

   private ServerObjectRef _entity;
   private ProfileId _profileId;
   private boolean _defaultPolicy;
   private boolean _isAutoRG;
   private KeyValue[] profileParams;


   /**
    * The shorter constructors default isAutoRg to false and profileParams to null.
    */
   public EntityAssociationData(ServerObjectRef entity, ProfileId profileId, boolean defaultPolicy) {
      this(entity, profileId, defaultPolicy, false, null);
   }

   public EntityAssociationData(ServerObjectRef entity, ProfileId profileId, boolean defaultPolicy,
                                boolean isAutoRg) {
      this(entity, profileId, defaultPolicy, isAutoRg, null);
   }

   /**
    * @param entity Server object reference associated with the profiles
    * @param profileId
    * @param defaultPolicy
    * @param isAutoRg
    * @param profileParams
    */
   public EntityAssociationData(ServerObjectRef entity, ProfileId profileId, boolean defaultPolicy,
                                boolean isAutoRg, KeyValue[] profileParams) {
      // entity is required because equals and hashCode read its key. They also read profileId's
      // unique id, so profileId must be non-null wherever those methods are used.
      if (entity == null) {
         throw new IllegalArgumentException("entity is null");
      }
      _entity = entity;
      _profileId = profileId;
      _defaultPolicy = defaultPolicy;
      _isAutoRG = isAutoRg;
      this.profileParams = profileParams;
   }

   /**
    * @return the entity
    */
   public ServerObjectRef getEntity() {
      return _entity;
   }

   /**
    *
    * @return profile id
    */
   public ProfileId getProfileId() {
      return _profileId;
   }

   /**
    *
    * @return returns true if the assigned profile for this entity is default policy
    */
   public boolean isDefaulPolicy() {
      return _defaultPolicy;
   }

   /**
    * Returns if the association is auto composed RG
    *
    * @return true if the association is auto composed RG
    */
   public boolean isAutoRg() {
      return _isAutoRG;
   }

   /**
    * Returns the same array reference given to the constructor, which may be null.
    */
   public KeyValue[] getProfileParams() {
      return profileParams;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vim.storage.common.logging.Loggable#toString(int,
    * org.apache.log4j.Level)
    */
   public String toString(int depth, Level level) {
      // Adds the five fields, in declaration order, at the requested depth and level.
      StringHelper helper = new StringHelper(getClass(), depth, level);
      helper.add("entity", _entity);
      helper.add("profileId", _profileId);
      helper.add("defaultPolicy", _defaultPolicy);
      helper.add("isAutoRG", _isAutoRG);
      helper.add("profileParams", profileParams);
      return helper.toString();
   }

   @Override
   public boolean equals(Object obj) {
      if(null == obj) {
         return false;
      }
      // isAssignableFrom also accepts subclasses, so a subclass instance with the same profile id
      // and entity key compares equal.
      if(!EntityAssociationData.class.isAssignableFrom(obj.getClass())) {
         return false;
      }
      EntityAssociationData other = (EntityAssociationData) obj;
      return _profileId.uniqueId.equals(other._profileId.uniqueId)
             && _entity.key.equals(other._entity.key);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the two keys that equals compares, keeping the two methods consistent for
      // hash-based collections.
      return Objects.hashCode(_profileId.uniqueId, _entity.key);
   }
}
