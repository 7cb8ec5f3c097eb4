/*
 * Lists the UUIDs of every FCD that VC reports by asking the VStorageObjectManager, taken from the
 * vpxd service content, for the objects on each datastore VC knows. The create factory reads the
 * delete batch size from properties and passes it to the constructor along with the collaborators.
 * The lookup is all-or-nothing: a failure on any datastore, or an ID that is not a valid UUID,
 * throws instead of returning a partial list.
 */
package com.vmware.pbm.fcd.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.KvStorePersistenceManagerImpl;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

@Deprecated
public class FcdHelperImpl implements FcdHelper {
   /** logger object */
   private static final Logger logger = SPSLoggerFactory.getLogger(FcdHelperImpl.class);

   private final PersistenceManager persistenceManager;
   private final VcQuery vcQuery;
   private final int deleteBatchSize;
   private final VpxdClientManager vpxdClientManager;

   public FcdHelperImpl(
         PersistenceManager persistenceManager,
         VcQuery vcQuery,
         VpxdClientManager vpxdClientManager,
         int batchSize) {
      // A null persistenceManager or vcQuery raises IllegalArgumentException, while a null
      // vpxdClientManager raises NullPointerException from checkNotNull below.
      Preconditions.checkArgument(persistenceManager != null && vcQuery != null,
            "persistenceManager or vcQuery cannot be null");
      this.persistenceManager = persistenceManager;
      this.vcQuery = vcQuery;
      this.deleteBatchSize = batchSize;
      this.vpxdClientManager = Preconditions.checkNotNull(vpxdClientManager,
            "vpxdClientManager");
   }

   public static FcdHelperImpl create(
         PersistenceManager persistenceManager,
         final VcQuery vcQuery,
         final VpxdClientManager vpxdClientManager) {
      Properties properties = Properties.getInstance();
      // When pbm.deleteKvBatchSize is unset, the persistence layer's default delete batch size is
      // used.
      final int deleteBatchSize =
            properties.getIntProperty("pbm.deleteKvBatchSize",
                  KvStorePersistenceManagerImpl.DEFAULT_DELETE_BATCH_SIZE);
      return new FcdHelperImpl(
            persistenceManager, vcQuery, vpxdClientManager, deleteBatchSize);
   }

   @Override
   public List<UUID> getAllFcdsInVc() {
      final ManagedObjectReference[] datastores = vcQuery.getAllDatastores();
      // With no datastores the method returns an immutable empty list without contacting vpxd.
      if (ArrayUtils.isEmpty(datastores)) {
         return Collections.emptyList();
      }

      final VStorageObjectManager vStorageObjectManager;
      try {
         final VpxdServiceContentHelper serviceContentHelper =
               vpxdClientManager.getServiceContentHelper();
         vStorageObjectManager = serviceContentHelper.getVStorageObjectManager();
      } catch (VpxdException e) {
         // The checked VpxdException is wrapped so callers see an unchecked failure, the same kind
         // as the per-datastore errors below.
         throw new RuntimeException(e);
      }

      Preconditions.checkState(vStorageObjectManager != null, "vStorageObjectManager is null");
      List<UUID> fcdIds = new ArrayList<>();
      for (ManagedObjectReference dsMor : datastores) {
         try {
            final ID[] dsFcdIds = vStorageObjectManager.listVStorageObject(dsMor);
            if (ArrayUtils.isEmpty(dsFcdIds)) {
               logger.debug("Number of FCDs retrieved for datastore {}: 0", dsMor.getValue());
            } else {
               for (ID dsFcdId : dsFcdIds) {
                  // UUID.fromString throws IllegalArgumentException for an ID that is not in UUID
                  // form, and the catch below turns that into the same failure as a query error.
                  fcdIds.add(UUID.fromString(dsFcdId.getId()));
               }
               logger.debug("Number of FCDs retrieved for datastore {}: {}",
                     dsMor.getValue(), dsFcdIds.length);
            }
         } catch (Exception e) {
            // Because the error is rethrown rather than the datastore being skipped, callers never
            // receive a list that leaves out a failed datastore's FCDs.
            logger.error("Error in looking up FCDs in datastore {}. Failing the operation.",
                  dsMor.getValue(), e);
            throw new RuntimeException(e);
         }
      }
      logger.debug("Total number of FCDs in VC: {}", fcdIds.size());
      return fcdIds;
   }
}
