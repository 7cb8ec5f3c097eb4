/*
 * Adapts an association provider backed by a key-value store to the association persistence
 * interface. Each read method forwards one call to the provider held in the single final field.
 * Any exception from the provider is logged and rethrown as PersistenceOperationException, so
 * callers handle one failure type. The batch lookup by entity list goes through
 * PersistenceManagerHelper, which does that wrapping itself.
 */
package com.vmware.pbm.persistence.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.provider.AssociationProvider;
import com.vmware.pbm.persistence.AssociationPersistenceManager;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The implementation of AssocationPersistenceManager on SoR (kv-store).
 */
public class KvStoreAssociationPersistenceManagerImpl implements AssociationPersistenceManager {
   private static final Logger log = SPSLoggerFactory
         .getLogger(KvStoreAssociationPersistenceManagerImpl.class);
   private static final String EXCEPTION_OCCURRED = "Exception occurred:";
   private final AssociationProvider associationProvider;

   /**
    * constructor
    * @param associationProvider provider for association persistence
    */
   public KvStoreAssociationPersistenceManagerImpl(AssociationProvider associationProvider) {
      // Rejecting null here means the field can be dereferenced in every method without further
      // checks.
      Preconditions.checkNotNull(associationProvider);
      this.associationProvider = associationProvider;
   }

   @Override
   public VersionedObject<EntityAssociationData> getAssociationData(ServerObjectRef entity) {
      // The key lookup sits inside the try, so a null entity also surfaces as
      // PersistenceOperationException rather than a bare NullPointerException.
      try {
         return associationProvider.get(entity.getKey());
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<EntityAssociationData>>  getAssociationData(ProfileId profile,
                                                       String entityType) {
      try {
         return associationProvider.getAssociationData(profile, entityType);
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<EntityAssociationData>>  getAssociationDataForDisks(
         ServerObjectRef vmEntityRef) {
      try {
         return associationProvider.getAssociationDataForDisks(vmEntityRef);
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public Collection<EntityAssociationData> getEntityAssociationData(Collection<ServerObjectRef> entities) {
      // Entity references are reduced to their key strings, which are the store keys that the
      // helper's batch lookup expects. This runs outside any try, so a null collection or element
      // throws NullPointerException unwrapped.
      Collection<String> sorKeys = entities.stream().map(e -> e.getKey()).collect(Collectors.toList());
      // The result comes from the values of the batch map with null values dropped, so its order
      // need not follow the input entities.
      return PersistenceManagerHelper.get(associationProvider, sorKeys);
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData() {
      try {
         return associationProvider.getAll();
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Same error handling as the unpaged variant; only the provider call differs.
    */
   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination() {
      try {
         return associationProvider.getAllByPagination();
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }
}
