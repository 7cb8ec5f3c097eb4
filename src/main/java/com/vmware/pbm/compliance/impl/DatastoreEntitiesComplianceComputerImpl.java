/*
 * Starts and tracks background compliance computations for all entities found on a datastore.
 * computeCompliance stores a record for the datastore and submits a task; while that record
 * exists, further requests for the same datastore are dropped. The task gathers entities from two
 * VcQuery lookups, passes them to the compliance service in one call, and deletes the record when
 * it ends. restartComputeCompliance resubmits tasks for records still stored, so the pending work
 * runs without inserting new records.
 */
package com.vmware.pbm.compliance.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.DatastoreEntitiesComplianceComputer;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Will be invoked by computeCompliance() api.
 * - Gets all Instances of entities on the datastore.
 * - Invokes checkCompliance() api for all entities.
 *
 */
public class DatastoreEntitiesComplianceComputerImpl implements DatastoreEntitiesComplianceComputer {

   private static Logger _logger = SPSLoggerFactory.getLogger(DatastoreEntitiesComplianceComputerImpl.class);

   /**
    * Unlike the persistence manager, this is not marked required. Both compute paths submit
    * through it, so it must be set before either of them is called.
    */
   private PbmTaskExecutor _taskExecutor;

   private PersistenceManager _persistenceManager;

   private final VcQuery vcQuery;

   public DatastoreEntitiesComplianceComputerImpl(VcQuery vcQuery) {
      super();
      this.vcQuery = Preconditions.checkNotNull(vcQuery, "vcQuery");
   }

   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      _taskExecutor = pbmTaskExecutor;
   }

   @Required
   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   @Override
   public void restartComputeCompliance(ComplianceService complianceService) {
      // Each stored record stands for a computation that was requested but whose task has not yet
      // deleted it. A task is resubmitted for each record, and nothing is inserted because the
      // record already exists.
      List<VersionedObject<DatastoreComputeComplianceData>> objects = _persistenceManager
                                                            .getAllDatastoreComputeCompliance();
      for (VersionedObject<DatastoreComputeComplianceData> object : objects) {
         String datastoreId = object.getValue().getDatastoreMoId();
         _logger.info("[restartComputeCompliance] Starting DatastoreComputeComplianceTask for datastore: {}",
                  datastoreId);
         _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(new DatastoreEntitiesComplianceComputerTask(
                  datastoreId, complianceService), TaskSubmitType.CHILD));
      }
   }

   private boolean datastoreComputeComplianceExists(String datastoreId) {
      return _persistenceManager.getDatastoreComputeCompliance(datastoreId) != null;
   }

   /**
    * Synchronized so that the existence check and the insert act as one step per instance. Without
    * it, two concurrent calls for the same datastore could both find no record and both submit a
    * task.
    */
   @Override
   public synchronized void computeCompliance(String datastoreId,
            ComplianceService complianceService) {
      _logger.info("[computeCompliance] Starting computeCompliance for datastore: {}",
               datastoreId);
      // A record means a task for this datastore is already queued or running, so this request is
      // dropped rather than queued twice.
      if (datastoreComputeComplianceExists(datastoreId)) {
         return;
      }

      // The record is inserted before the task is submitted, so a request that arrives while the
      // task runs is dropped by the check above.
      insertDatastoreComputeCompliance(datastoreId);
      _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(new DatastoreEntitiesComplianceComputerTask(
               datastoreId, complianceService), TaskSubmitType.CHILD));
   }

   private void insertDatastoreComputeCompliance(String datastoreMoId) {
      _persistenceManager.insert(new DatastoreComputeComplianceData(datastoreMoId));
   }

   /**
    * Task to compute compliance for all entities on
    * a datastore
    *
    */
   class DatastoreEntitiesComplianceComputerTask implements Callable<Void> {

      /**
       * Managed object id of the datastore whose entities this task checks. It also identifies the
       * record that is deleted at the end.
       */
      private final String _datastoreId;
      private final ComplianceService _complianceService;

      public DatastoreEntitiesComplianceComputerTask(String datastoreId,
               ComplianceService complianceService) {
         _datastoreId = datastoreId;
         _complianceService = complianceService;
      }

      @Override
      public Void call() throws Exception {
         try (SimpleTimeCounter counter =
                  new SimpleTimeCounter("DatastoreEntitiesComplianceComputerTask", _logger, Level.INFO)) {
            _logger
                     .debug("[DatastoreEntitiesComplianceComputerTask] Starting task for datastore: {}",
                              _datastoreId);

            // Both queries add into this one map, so entries with equal keys from the two lookups
            // collapse into one.
            Map<String, ServerObjectRef> entitiesMap = new HashMap<String, ServerObjectRef>();
            ManagedObjectReference datastoreMoref = VcInventoryUtil
                     .getMo(VcInventoryUtil.Type.Datastore.name(), _datastoreId);

            vcQuery.getVmVmdkEntitiesOnDatastore(datastoreMoref, entitiesMap);
            vcQuery.getFcdEntitiesOnDatastore(datastoreMoref, entitiesMap);

            // With no entities nothing is checked, but the finally block still deletes the record,
            // so a later request can start a new task.
            if (entitiesMap.values().size() == 0) {
               _logger
                        .info(
                                 "No entities exists on the datastore. So, skipping checkCompliance for "
                                          + "datastore: {}", _datastoreId);
               return null;
            }
            _logger
                     .debug(
                              "[DatastoreEntitiesComplianceComputerTask] Invoking checkCompliance for {} entities - {}",
                              entitiesMap.size(), entitiesMap.values());

            ServerObjectRef entities[] = entitiesMap.values().toArray(
                     new ServerObjectRef[entitiesMap.size()]);
            invokeCheckCompliance(entities);

         }  finally {
            // Runs on every exit, whether normal, early or exceptional, so that later
            // computeCompliance calls for this datastore are not blocked by this task's record. A
            // failed delete only logs a warning.
            deleteDatastoreComputeComplianceData();
         }
         return null;
      }

      /*
       * Remove the datastore compliance computation record
       * from persistence store.
       */
      private void deleteDatastoreComputeComplianceData() {
         // Exceptions are caught here so that a failure in this cleanup, which runs from a finally
         // block, cannot replace an exception thrown by the task body.
         try {
            VersionedObject<DatastoreComputeComplianceData> val =
               _persistenceManager.getDatastoreComputeCompliance(_datastoreId);
            if (val != null) {
               _persistenceManager.delete(val);
            }
         } catch (Exception e) {
            _logger.warn(
               "[deleteDatastoreComputeComplianceData] Exception occurred while deleting DatastoreComputeComplianceData :",
               e);
         }
      }

      private void invokeCheckCompliance(ServerObjectRef[] entities) {
         // The cast passes the array as a single logging argument instead of spreading it over the
         // varargs parameter.
         _logger.debug("Invoking checkCompliance for entities: {}", (Object) entities);
         _complianceService.invokeCheckCompliance(entities);
      }
   }
}
