/*
 * Stores and reads compliance results through PersistenceManager, keeping one record per First
 * Class Disk instead of per virtual disk. Before writes, normalizeCompliance rewrites
 * virtualDiskId entries that FcdManager maps to an FCD into a single virtualDiskUUID entry keyed
 * by the FCD ID. On reads, denormalizeCompliance and denormalizeComplianceEntities copy an FCD's
 * result back onto each disk that belongs to it. Other entity types pass through under their own
 * keys.
 */
package com.vmware.pbm.persist.provider;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class interfaces with the persistence manager to perform CRUD operations on the Compliance data.
 *
 */
@Component
public class ComplianceStore {

   @Autowired
   private PersistenceManager persistenceManager;

   @Autowired
   private FcdManager fcdManager;

   public Collection<ComplianceResult> getComplianceResult(Collection<ServerObjectRef> entities) {
      // Keys are resolved once here and reused both for the lookup and for mapping results back to
      // the caller's references.
      Map<String, String> diskToFcd = fcdManager.getDiskToFcdId(entities);

      Map<String, ServerObjectRef> normalized = ServerObjectRefUtils.normalizeEntities(entities,
            diskToFcd);

      Collection<ComplianceResult> normalizedCompliance = persistenceManager
            .getComplianceResults(normalized.keySet());

      Map<String, ComplianceResult> entityToComplianceNormalized = ComplianceUtil
            .getEntityIdToComplianceResult(normalizedCompliance);

      Map<ServerObjectRef, ComplianceResult> result = denormalizeComplianceEntities(
            entityToComplianceNormalized, entities, diskToFcd);
      // Entities with no stored result under their own key or their FCD ID are left out, so the
      // output can be smaller than the input.
      return result.values();
   }

   public Collection<ComplianceResult> getDenormalizedComplianceResults(
         Collection<ComplianceResult> allCompliance) {
      return denormalizeCompliance(allCompliance).values();
   }

   public void insertComplianceResult(Collection<ComplianceResult> complianceResult) {
      // Disks sharing an FCD collapse into one record, so inserting results for several disks
      // stores a single entry.
      persistenceManager.insertComplianceResults(normalizeCompliance(complianceResult).values());
   }

   public void updateComplianceResult(Collection<ComplianceResult> complianceResult) {
      persistenceManager.updateComplianceResults(normalizeCompliance(complianceResult).values());
   }

   /**
    * Deletes the given compliance results
    *
    * @param complianceResult
    *           compliance result
    *
    */
   public void deleteComplianceResult(Collection<ComplianceResult> complianceResult) {
      // Deletes by normalized keys, so for a disk with FCD info the record under the FCD ID is
      // removed.
      persistenceManager.deleteComplianceResults(normalizeCompliance(complianceResult).keySet());
   }

   /**
    * Deletes compliance result for entity ids
    *
    * @param entities
    *           entities server object refs
    *
    */
   public void deleteComplianceResultForEntity(Collection<ServerObjectRef> entities) {
      // Uses the entity keys as given, with no disk-to-FCD translation.
      Set<String> entitiesToDelete = ServerObjectRefUtils.getEntityIdToEntity(entities).keySet();
      persistenceManager.deleteComplianceResults(entitiesToDelete);
   }

   /**
    * Gets collection of {@code ComplianceResult} queried from the persistence layer.
    *
    * @param profileIds
    *           id's of profiles.
    *
    * @return collection of compliance results
    */
   public Collection<ComplianceResult> getNormalizedComplianceResultsFromKvByProfile(
         Collection<String> profileIds) {
      Collection<ComplianceResult> complianceResults = new ArrayList<>();
      // Reads every stored result page by page and expands FCD records to their disks before
      // filtering by profile ID.
      Collection<ComplianceResult> dbComplianceResults = getDenormalizedComplianceResults(
            persistenceManager.getAllComplianceResultsByPagination());
      for (ComplianceResult complianceResult : dbComplianceResults) {
         if (profileIds.contains(complianceResult.getProfile().getUniqueId())) {
            // Sets the status on each returned object, changing the results that were just read.
            complianceResult.setComplianceTaskStatus(
                  ComplianceResult.ComplianceTaskStatus.success.name());
            complianceResults.add(complianceResult);
         }
      }
      return complianceResults;
   }

   private Map<String, ComplianceResult> normalizeCompliance(
         Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>();

      // Collects all disk entities first, so FcdManager is asked once for the whole batch.
      List<ServerObjectRef> disks = complianceResults.stream()
            .filter(cr -> cr.getEntity().getObjectType().equals(
                  ServerObjectRef.ObjectType.virtualDiskId.name()))
            .map(cr -> cr.getEntity())
            .collect(Collectors.toList());

      Map<String, FcdInfo> diskInfo = fcdManager.getDiskToFcdInfo(disks);

      for (ComplianceResult complianceResult : complianceResults) {
         ServerObjectRef entity = complianceResult.getEntity();
         if (!entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.name())) {
            result.put(entity.getKey(), complianceResult);
            continue;
         }

         FcdInfo fcdInfo = diskInfo.get(entity.getKey());
         if (fcdInfo == null) {
            // A disk with no FCD info is stored under its own disk key, unchanged.
            result.put(entity.getKey(), complianceResult);
            continue;
         }

         // The first result seen for an FCD wins. If disks d1 and d2 both map to FCD F, d1's
         // result is stored under F and d2's is dropped, so the input order decides.
         if (result.containsKey(fcdInfo.getFcdId())) {
            continue;
         }

         ServerObjectRef fcdEntity = ServerObjectRefUtils.getServerObjectRef(
               fcdInfo.getFcdId(), ServerObjectRef.ObjectType.virtualDiskUUID.name(),
               entity.getServerUuid());
         // Cloned so the caller's result keeps its original disk entity.
         complianceResult = SerializationUtils.clone(complianceResult);
         complianceResult.setEntity(fcdEntity);
         result.put(fcdInfo.getFcdId(), complianceResult);
      }

      return result;
   }

   private Map<String, ComplianceResult> denormalizeCompliance(
         Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>();
      Set<String> entities = ComplianceUtil.getEntityIdToComplianceResult(complianceResults)
            .keySet();
      // Disk keys are fetched for all result entity IDs in one call; entries that are not FCDs
      // simply find no set.
      Map<String, Set<String>> fcdDiskMap = fcdManager.getDiskKeysForFcdIds(entities, null, null);
      for (ComplianceResult complianceResult : complianceResults) {
         ServerObjectRef entity = complianceResult.getEntity();
         // Every result stays under its own key, FCD records included, before any disk copies are
         // added.
         result.put(entity.getKey(), complianceResult);

         if (!entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskUUID.name())) {
            continue;
         }

         Set<String> diskKeys = fcdDiskMap.get(entity.getKey());
         if (diskKeys == null || diskKeys.isEmpty()) {
            continue;
         }

         String serverUuid = entity.getServerUuid();
         // One clone per disk, each re-pointed to a virtualDiskId entity with the FCD's server
         // UUID. FCD F with disks {d1, d2} yields entries for F, d1 and d2.
         for (String diskKey : diskKeys) {
            ServerObjectRef diskEntity = ServerObjectRefUtils.getServerObjectRef(diskKey,
                  ServerObjectRef.ObjectType.virtualDiskId.name(), serverUuid);
            complianceResult = SerializationUtils.clone(complianceResult);
            complianceResult.setEntity(diskEntity);
            result.put(diskKey, complianceResult);
         }

      }

      return result;
   }

   // Return a map of original to denormalized entity
   private Map<ServerObjectRef, ComplianceResult> denormalizeComplianceEntities(
         Map<String, ComplianceResult> normalizedInput,
         Collection<ServerObjectRef> originaInput,
         Map<String, String> diskToFcd) {
      Map<ServerObjectRef, ComplianceResult> result = new HashMap<>();

      for (ServerObjectRef original : originaInput) {

         String entitykey = original.getKey();

         // A direct hit returns the stored object as is. Only the FCD fallback clones the result
         // and puts the caller's original reference on it.
         ComplianceResult compliance = normalizedInput.get(entitykey);

         if (compliance == null) {
            compliance = normalizedInput.get(diskToFcd.get(entitykey));
            if (compliance == null) {
               continue;
            }
            compliance = SerializationUtils.clone(compliance);
            compliance.setEntity(original);
         }
         result.put(original, compliance);
      }
      return result;
   }
}
