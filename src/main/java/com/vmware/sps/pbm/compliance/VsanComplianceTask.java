/*
 * Runs one vSAN compliance query for a batch of entities and turns the answers into lookup maps
 * that a caller reads once run() has returned. The constructor only stores its inputs. run()
 * translates each entity into its backing object id through entitySubjectMap and sends all ids to
 * StorageService in one call. It then fans each result back out to every entity subject sharing
 * that backing object, filling the profile, compliance-result and file-share hub maps exposed by
 * the getters. Any exception ends the run early and is kept in fault rather than thrown, so the
 * maps may hold partial data.
 */
package com.vmware.sps.pbm.compliance;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.data.policy.compliance.EntityComplianceResult;
import com.vmware.vim.storage.common.fault.NotFound;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.slf4j.Logger;

public class VsanComplianceTask extends BaseComplianceTask {
   private static final Logger log = SPSLoggerFactory
         .getLogger(VsanComplianceTask.class);
   
   protected StorageService storageService;

   private ComplianceCheckContext context;
   private VcQuery vcQuery;

   private List<ServerObjectRef> entities;
   private Map<String, EntitySubject> entitySubjectMap;
   private String containerId;
   /**
    * Maps each entity subject's own key to the unique id of the profile vSAN reported for its
    * backing object; a subject whose result carries no profile gets no entry.
    */
   private Map<String, String> endityProfileMap = null;
   /*
    * Map<String, ComplianceResult> key is VM | DISK Backing object id
    * value.getEntity().getObjectType()=VM/Disk
    *       value.getEntity().getKey()=backing obj id
    *       cr.getProfile() fills in profile id
    */
   private Map<String, ComplianceResult> complianceResultMap;

   /**
    * Holds the exception that stopped run(); it stays null if run() finished or has not been
    * called, so callers should check it before trusting the maps.
    */
   private Exception fault;

   // Map<backing object id, Pair<containerId, placementHub> >
   private Map<String, Pair<String, PlacementHub>> entityHubMap;

   public VsanComplianceTask(List<ServerObjectRef> entities,
         StorageService storageService, ComplianceCheckContext context,
         Map<String, EntitySubject> entitySubjectMap, String containerId,
         VcQuery vcQuery) {
      super();
      endityProfileMap = new HashMap<>();
      entityHubMap = new HashMap<>();
      this.entities = entities;
      this.storageService = storageService;
      this.context = context;
      this.vcQuery = vcQuery;
      this.entitySubjectMap = entitySubjectMap;
      // The marker "#none#" stands for no container and is passed to the query as null.
      this.containerId = containerId.equals("#none#")?null:containerId;
      complianceResultMap = new HashMap<>();
   }

   @Override
   public void run() {
      try (SimpleTimeCounter taskCounter = new SimpleTimeCounter(
            "VsanComplianceTask", log, Level.DEBUG, "ContainerId: {}", containerId)) {
         log.info("Running VsanComplianceTask for following entities: {}",
               entities);

         // Groups subjects by backing object id, because several subjects can share one backing
         // object and a single result must reach each of them; e.g. two subjects with vmObject
         // "obj1" give one entry "obj1" -> [both].
         Map<String, List<EntitySubject>> backingObjectIdToEntityMap = entitySubjectMap
               .entrySet().stream().map(entry -> entry.getValue())
               .collect(Collectors.groupingBy(entitySubject -> entitySubject.getVmObject()));

         // Builds one ComplianceSubject per requested entity, each holding only that entity's
         // backing object id; an entity key missing from entitySubjectMap makes this throw, and
         // the run ends in the catch below.
         List<ComplianceSubject> complianceSubjectList = entities
         .stream()
         .map(entity -> entitySubjectMap
               .get(entity.getKey()).getVmObject())
         .collect(Collectors.toList())
         .stream()
         .map(vmObjectId -> {
            ComplianceSubject cs = new ComplianceSubject();
            cs.setObjectId(new String[] { vmObjectId });
            return cs;
         })
         .collect(Collectors.toList());

         ComplianceResult[] complianceResults = null;

         try (SimpleTimeCounter queryCounter = new SimpleTimeCounter(
               "VsanComplianceTask#queryComplianceResult", log, Level.INFO, "ContainerId: {}", containerId)) {
            // One batched call covers all subjects; a null reply leaves every map empty.
            complianceResults = storageService.queryComplianceResult(containerId,
                  complianceSubjectList.toArray(new ComplianceSubject[complianceSubjectList
                        .size()]),
                  context.isSkipRecompute());
         }

         if (complianceResults != null) {
            for (ComplianceResult cr : complianceResults) {
               // Result keys are backing object ids, so this recovers every subject built on that
               // object.
               List<EntitySubject> esList = backingObjectIdToEntityMap.get(cr.getEntity().getKey());
               for (EntitySubject es : esList) {
                  String sorKey = es.getEntity().getKey();
                  ProfileId sorProfile = cr.getProfile();
                  
                  if (sorProfile != null) {
                     endityProfileMap.put(sorKey, sorProfile.getUniqueId());
                  }

                  Exception[] errorCause = cr.getErrorCause();
                  // handle file shares
                  if (es.getEntity().getObjectType().equals(ServerObjectRef.ObjectType.fileShareId.toString())) {
                     // A file share the provider reports as NotFound is skipped for this subject:
                     // it gets no hub and no compliance result entry, though its profile id, if
                     // any, is already stored.
                     if (errorCause != null && 
                         errorCause[0] instanceof com.vmware.vim.storage.common.fault.NotFound) {
                        log.error("{} is not found by VP", cr.getEntity().getKey());
                        continue;
                     }
                     
                     // Shadows the field: this is the container holding the file share, brought to
                     // the "vsan:" form before the datastore lookup, e.g. "abc" becomes "vsan:abc"
                     // while "vsan:abc" is left unchanged.
                     String containerId = ((EntityComplianceResult) cr).getContainerId().getId();
                     
                     Preconditions.checkArgument(containerId != null, "Container id is null");
                     if (!containerId.startsWith("vsan:")) {
                        containerId = "vsan:" + containerId;
                     }
                     ManagedObjectReference dsMoRef = vcQuery
                           .getDatastoreForContainer(containerId);
                     PlacementHub dsHub = PBMUtils.convertMorefToHub(dsMoRef);
                     log.info(
                           "For {} {}, containerId: {}, datastore: {}", 
                           es.getEntity().getObjectType(),
                           es.getEntity().getKey(),
                           containerId,
                           dsHub.getHubId());
                     
                     // Keyed by backing object id, like complianceResultMap, so subjects sharing
                     // an object write the same entry.
                     entityHubMap.put(cr.getEntity().getKey(), Pair.of(containerId, dsHub));
                  }
                  
                  if (errorCause != null) {
                     // Error causes are rewritten as MethodFault-based exceptions before the
                     // result is stored for callers.
                     cr.setErrorCause(ExceptionUtil.convertExceptionStack(
                           errorCause, MethodFault.class));
                  }

                  complianceResultMap.put(cr.getEntity().getKey(), cr);
               }
            }
         }

         log.info("vSAN profile association data : {}", endityProfileMap);

         log.trace("[VsanComplianceTask] _vasaComplianceResult : {}",
               complianceResultMap);
      } catch (Exception e) {
         // Catching everything keeps run() from throwing to whoever runs the task; the failure is
         // reported through getFault() instead.
         log.error("VsanComplianceTask failed!", e);
         fault = e;
      }
   }

   /**
    * Returns the live map filled by run(), which the getters below also do for their fields; read
    * them only after run() has completed.
    */
   public Map<String, String> getEntityProfileMap() {
      return endityProfileMap;
   }

   public List<ServerObjectRef> getEntities() {
      return entities;
   }

   public Map<String, ComplianceResult> getComplianceResultMap() {
      return complianceResultMap;
   }

   public Exception getFault() {
      return fault;
   }

   public Map<String, Pair<String, PlacementHub>> getEntityHubMap() {
      return entityHubMap;
   }

}
