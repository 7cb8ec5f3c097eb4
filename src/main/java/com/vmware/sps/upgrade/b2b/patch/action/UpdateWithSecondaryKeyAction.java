/*
 * Rewrites the persisted compliance results, capability based profiles and entity association data
 * so that the store writes them again, with secondary keys computed here explicitly for the
 * profiles. patch runs the three passes in that order through the constructor-supplied
 * PersistenceManager and wraps any failure in a PatchException. Passes that finished before a
 * failure stay applied. Compliance results that fail to load with an invalid class error are
 * recovered by stepping down through three reads: from a paginated read, to batches of 500 keys,
 * to single keys. The last step is a custom stream that reads the stored bytes and updates the
 * localizable messages in each result's error cause.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.google.common.collect.Lists;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.binding.impl.vmodl.suid1.LocMsgSuid1InputStream;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Level;

/**
 * This action performs an update on existing compliance results, capability based profiles and entity
 * association data, updating them with secondary keys.
 */
public class UpdateWithSecondaryKeyAction extends AbstractPatchAction {

   private PersistenceManager persistenceManager;

   /**
    * Keys per read in the fallback path; for example, 1,200 keys are read as batches of 500, 500
    * and 200.
    */
   private static final int COMPLIANCE_BATCH_SIZE = 500;

   public UpdateWithSecondaryKeyAction(PatchVersion patchVersion, PersistenceManager pm) {
      super(patchVersion);
      persistenceManager = pm;
   }

   @Override
   public void patch() throws PatchException {
      try {
         log.info("[UpdateWithSecondaryKeyAction] Updating persisted data with SecondaryKeys");
         updateComplianceResults();
         updateCapabilityBasedProfiles();
         updateEntityAssociations();
         printPatchInfo();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         throw new PatchException(e);
      }
   }

   private void updateComplianceResults() {
      // The counter is a resource, so it is closed when the block ends, whether the update
      // succeeds or throws.
      try (SimpleTimeCounter counter = new SimpleTimeCounter("[updateComplianceResults]", log, Level.INFO)) {
         List<ComplianceResult> existingCompResults;
         try {
            existingCompResults = persistenceManager.getAllComplianceResultsByPagination();
         } catch (Exception e) {
            // Only an invalid class error has a fallback; any other failure propagates and ends
            // the patch.
            if (!SpbmUtil.isInvalidClassException(e)) {
               // If the exception thrown is not an InvalidClass exception, we cannot handle the exception thrown.
               log.error("[updateComplianceResults] Exception caught is not of type InvalidClass. Cannot handle", e);
               throw e;
            }
            log.info("[updateComplianceResults] Handling Invalid class exception.");
            // The fallback yields the same kind of list as the paginated read, so the single write
            // below serves both paths.
            existingCompResults = updateComplianceAndGetAll();
         }
         log.info("[updateComplianceResults] Updating ComplianceResults of size {} with SecondaryKeys",
                        existingCompResults.size());
         // All results are written in one call, including those recovered by custom
         // deserialization.
         persistenceManager.updateComplianceResults(existingCompResults);
      }
   }

   /**
    * Passes each fault in the result's error cause, cast to a MethodFault array, to
    * SpbmUtil.updateLocalizableMessage.
    */
   private void updateLocalizableMessageClass(ComplianceResult complianceResult) {
      MethodFault[] methodFaults = (MethodFault[]) complianceResult.getErrorCause();
      // ArrayUtils.isEmpty is true for both null and zero length, so results without faults are
      // left unchanged.
      if (ArrayUtils.isEmpty(methodFaults)) {
         return;
      }
      for (MethodFault methodFault : methodFaults) {
         SpbmUtil.updateLocalizableMessage(methodFault);
      }
   }

   private List<ComplianceResult> updateComplianceAndGetAll() {
      List<String> allComplianceKeys = persistenceManager.getAllComplianceResultsKeys();
      log.info("Found {} compliance results in KV using findKeys.", allComplianceKeys.size());
      List<ComplianceResult> fixedComplianceResult = new ArrayList<>();

      // Lists.partition gives consecutive sublists of the key list, the last possibly shorter; an
      // empty key list gives no batches and an empty result.
      for (List<String> batchedComplianceKeys : Lists.partition(allComplianceKeys, COMPLIANCE_BATCH_SIZE)) {
         try {
            Collection<ComplianceResult> currentBatchCompliance = persistenceManager.getComplianceResults(
                                                               batchedComplianceKeys);
            fixedComplianceResult.addAll(currentBatchCompliance);
         } catch (Exception e) {
            if (!SpbmUtil.isInvalidClassException(e)) {
               throw e;
            }
            // One unreadable record fails its whole batch, so that batch is retried key by key to
            // keep the readable records and isolate the bad ones.
            fixedComplianceResult.addAll(fetchOnebyOneForFailedBatch(batchedComplianceKeys));
         }
      }
      return fixedComplianceResult;
   }

   private List<ComplianceResult> fetchOnebyOneForFailedBatch(List<String> complianceKeys) {
      List<ComplianceResult> oneByOneComplianceResult = new ArrayList<>();
      for (String complianceKey : complianceKeys) {
         try {
            ComplianceResult compResult = persistenceManager.getComplianceResult(complianceKey).getValue();
            oneByOneComplianceResult.add(compResult);
         } catch (Exception e) {
            if (!SpbmUtil.isInvalidClassException(e)) {
               throw e;
            }
            log.info("[fetchOnebyOneForFailedBatch] Trying to deserialize the input stream using custom deserializer for key: {}.",
                  complianceKey);
            // The raw stored bytes are taken from the exception; without them there is nothing to
            // deserialize, so the original error is rethrown.
            InputStream inputStream = SpbmUtil.getInputStreamFromException(e);
            if (inputStream == null) {
               log.error("[fetchOnebyOneForFailedBatch] Inputstream is null", e);
               throw e;
            }
            ObjectInputStream ois = null;
            try {
               // LocMsgSuid1InputStream reads the stored bytes in place of the stream whose read
               // just failed.
               ois = new LocMsgSuid1InputStream(inputStream);
               ComplianceResult compResult = (ComplianceResult) ois.readObject();
               // The recovered result's faults are updated before it joins the list, so it is
               // persisted in its updated form.
               updateLocalizableMessageClass(compResult);
               oneByOneComplianceResult.add(compResult);
               log.info("[fetchOnebyOneForFailedBatch] Object received after custom deserialization for key {}",
                              complianceKey);
            } catch (IOException |  ClassNotFoundException e1) {
               // A failure here aborts the whole pass, and no later key is processed.
               log.error("Unable to unmarshal stream to object using UID 1.", e1);
               // wrap the original exception
               throw new KvValueUnmarshalException(inputStream, e);
            } finally {
               // Both streams are closed after each attempt, whether it succeeded or failed, and a
               // close error does not replace the outcome.
               try {
                  if (inputStream != null) {
                     inputStream.close();
                  }
                  if (ois != null) {
                     ois.close();
                  }
               } catch (IOException e1) {
               }
            }
         }
      }
      return oneByOneComplianceResult;
   }

   private void updateCapabilityBasedProfiles() {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("[updateCapabilityBasedProfiles]", log, Level.INFO)) {
         List<VersionedObject<CapabilityBasedProfile>> cbpVoList = persistenceManager.getAllCapabilityBasedProfiles();
         List<VersionedObject<? extends Serializable>> updatedProfiles = new ArrayList<>();
         for (VersionedObject<CapabilityBasedProfile> cbpVo : cbpVoList) {
            // Secondary keys are set from each profile's current value using the helper's getter.
            cbpVo.setSecondaryKeys(PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER.apply(cbpVo.getValue()));
            updatedProfiles.add(cbpVo);
         }
         log.info("[updateCapabilityBasedProfiles] Updating CapabilityBasedProfiles of size {} with SecondaryKeys",
                        updatedProfiles.size());
         // All profiles are written in one update call once every profile has its keys set.
         persistenceManager.update(updatedProfiles);
      }
   }

   private void updateEntityAssociations() {
      try (SimpleTimeCounter counter = new SimpleTimeCounter("[updateEntityAssociations]", log, Level.INFO)) {
         List<VersionedObject<EntityAssociationData>> eodVoList = persistenceManager.getAllEntityAssociationDataByPagination();
         log.info("[updateEntityAssociations] Updating EntityAssociationData of size {} with SecondaryKeys",
                        eodVoList.size());
         // The versioned list is converted with getVersionToObject into the form the batch update
         // takes, and all records are written in one batch.
         persistenceManager.batchUpdateEntityAssociationData(PersistenceManagerHelper.getVersionToObject(eodVoList));
      }
   }
}
