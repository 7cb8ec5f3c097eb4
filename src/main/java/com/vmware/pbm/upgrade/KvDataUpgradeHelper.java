package com.vmware.pbm.upgrade;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.util.ManagedObjectHelper;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * This generic helper provides methods to upgrade different types of data.
 */
public class KvDataUpgradeHelper {

   private static final Logger log = SPSLoggerFactory.getLogger(KvDataUpgradeHelper.class);
   private static final String QS_ID_SEPERATOR = ":";
   private PersistenceManager persistenceManager;

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   /**
    * Upgrade the profiles in KV if any.
    *
    * @param profiles
    * @throws Exception
    */
   public void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws Exception {

      // Profiles already in KV are skipped, so only new ones are inserted, after their legacy
      // SystemLabel namespaces are rewritten.
      for (CapabilityBasedProfile profile : profiles) {
         VersionedObject<CapabilityBasedProfile> cbpVo =
               persistenceManager.getCapabilityBasedProfile(profile.getProfileId());
         if (cbpVo == null) {
            upgradeLegacyNamespace(profile);
            persistenceManager.insert(profile);
            log.debug("profile added to KV: {}", profile);
         }
      }
   }

   /**
    * Add the EntityAssociationData in new format to key value store.
    *
    * @param entityAssociationDataList
    * @throws Exception
    */
   public void upgradeAssociations(List<EntityAssociationData> entityAssociationDataList)
         throws Exception {

      // Insert only when no association exists for the entity yet; an existing entry is never
      // overwritten.
      for (EntityAssociationData eaData : entityAssociationDataList) {
         VersionedObject<EntityAssociationData> eaDataObject =
               persistenceManager.getAssociationData(eaData.getEntity());

         if (eaDataObject == null) {
            persistenceManager.insert(eaData);
         }
      }
   }

   /**
    * Add the rollup compliance result list in new format to key value store
    *
    * @param rollupList
    * @throws Exception
    */
   public void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupList)
         throws Exception {
      for (RollupComplianceResult rollup : rollupList) {
         VersionedObject<RollupComplianceResult> rollupObject =
               persistenceManager.getRollupComplianceResult(rollup.getEntity());
         // New rollups get profile-mismatch statuses converted to outOfDate before they are
         // inserted; existing ones are left as they are.
         if (rollupObject == null) {
            upgradeOutOfDateCompliance(rollup);
            persistenceManager.insert(rollup);
         }
      }
   }

   /**
    * This method should only be used for legacy format.
    *
    * @return MoRef extracted from Query Service Id
    */
   public static ManagedObjectReference getMoRefFromQsId(String qsId) {
      // Expects at least five ':'-separated tokens, of which the third is the type, the fourth the
      // moId and the fifth the server guid; fewer tokens make nextToken throw
      // NoSuchElementException. StringTokenizer also drops empty tokens, so "a::b" counts as two
      // tokens, not three.
      StringTokenizer st = new StringTokenizer(qsId, QS_ID_SEPERATOR);
      st.nextToken(); // skipped
      st.nextToken(); // skipped
      String type = st.nextToken(); // object type (e.g. Datastore)
      String value = st.nextToken(); // object's moId
      String serverGuid = st.nextToken();
      ManagedObjectReference moRef = ManagedObjectHelper.createManagedObjectReference(type, value, serverGuid);

      log.trace("[getMoRefFromQsId] MoRef for {} is - {}", qsId, moRef);
      return moRef;
   }

   public void upgradeDatastoreComputeComplianceData(List<String> datastoreQsIdList)
         throws Exception {

      Preconditions.checkNotNull(datastoreQsIdList, "datastoreQsIdList");

      // Remove VC server guid from datastoreId to get correct datastore id.
      List<String> datastoreIdList = new ArrayList<String>(datastoreQsIdList.size());
      for (String datastoreQsId : datastoreQsIdList) {
         String datastoreId = getMoRefFromQsId(datastoreQsId).getValue();
         log.debug("[upgradeDatastoreComputeComplianceData] DatastoreId format converted from {} to {}",
               datastoreQsId, datastoreId);

         datastoreIdList.add(datastoreId);
      }

      // Conversion runs for every id before any insert, so a malformed id throws before anything
      // is written for this list.
      for (String datastoreId : datastoreIdList) {
         VersionedObject<DatastoreComputeComplianceData> dccDataObject =
               persistenceManager.getDatastoreComputeCompliance(datastoreId);
         // Only missing entries get a fresh DatastoreComputeComplianceData; existing ones are left
         // as they are, so running this again does no harm.
         if (dccDataObject == null) {
            persistenceManager.insert(new DatastoreComputeComplianceData(datastoreId));
         }
      }
   }

   /**
    * Update the Namespace of capability to vasa namespace in case it contains System label
    * constraint. There is no way to identify whether the old namespace given by provider is
    * actually the one returned in vasa or not. Therefore this is a best effort for backward
    * compatibility.
    *
    * @param profile
    */
   private void upgradeLegacyNamespace(CapabilityBasedProfile profile) {
      if (profile == null || profile.getConstraints() == null) {
         return;
      }

      // Assumes the constraints are SubProfileCapabilityConstraints and that getSubProfiles and
      // getCapability return non-null arrays; another constraints type throws ClassCastException.
      SubProfileCapabilityConstraints.SubProfile[] subProfiles =
            ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles();
      for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
         if (subProfile == null) {
            continue;
         }
         CapabilityInstance[] capabilities = subProfile.getCapability();
         for (CapabilityInstance capability : capabilities) {
            if (capability == null) {
               continue;
            }
            ConstraintInstance[] constraints = capability.getConstraint();
            // Only the first constraint and its first property are checked for the SystemLabel
            // marker; later entries are ignored.
            if (constraints == null || constraints.length == 0 || constraints[0] == null) {
               continue;
            }
            PropertyInstance[] properties = constraints[0].getPropertyInstance();
            if (properties == null || properties.length == 0 || properties[0] == null) {
               continue;
            }
            // The id is compared ignoring case, so "systemlabel" also triggers the namespace
            // rewrite.
            if ("SystemLabel".equalsIgnoreCase(properties[0].getId())) {
               String namespace = capability.getId().getNamespace();
               String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
               capability.getId().setNamespace(schemaNamespace);
               log.debug("Old Namespace: {} modified to: {} for sub profile with system labels.",
                     namespace, schemaNamespace);
            }
         }
      }
   }

   /*
    * Remove vibid from the ioFilterCap and return the value
    * "ioFilterCap" should always contain "@"
    */
   private String removeVibId(String ioFilterCap) {
      String val;

      // removing vibid "54e8d4ef-3144-480f-8e1b-276338fb7eef" from the below
      // string
      // com.sun.iofilter.compressor@54e8d4ef-3144-480f-8e1b-276338fb7eef@Compression:Compression-ZFLATE
      // return com.sun.iofilter.compressor@Compression:Compression-ZFLATE

      int at_count = StringUtils.countMatches(ioFilterCap, "@");

      if (at_count == 1) {
         // This is already in the format
         // com.sun.iofilter.compressor@Compression:Compression-ZFLATE
         val = ioFilterCap;
      } else if (at_count == 2) {
         String name = PBMUtils.getIOFilterName(ioFilterCap);
         String type = PBMUtils.getIOFilterType(ioFilterCap);
         val = name + "@" + type;
      } else {
         // Unexpected format, return null so the caller can skip it.
         val = null;
      }

      return val;
   }

   /**
    * Remove the vib id from IO filter capabilities. After upgrade we only add namespace for
    * every unique IO filter and ignore vib id.
    */
   public void upgradeIoFilterPolicies() {
      // get all profiles from kv store
      List<VersionedObject<CapabilityBasedProfile>> cbpVoList =
            persistenceManager.getAllCapabilityBasedProfiles();

      List<VersionedObject<? extends Serializable>> updatedProfiles =
            new ArrayList<VersionedObject<? extends Serializable>>();

      // loop through all profiles and check if it contains a IOFilter capability.
      for (VersionedObject<CapabilityBasedProfile> cbpVo : cbpVoList) {
         CapabilityBasedProfile cbp = cbpVo.getValue();
         // ignore resource profiles
         if (!CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString().equals(cbp.getProfileCategory())) {
            continue;
         }
         boolean updated = false;
         if (cbp.getConstraints() instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints spCapConstraints =
                  (SubProfileCapabilityConstraints) cbp.getConstraints();

            // Unlike upgradeLegacyNamespace, this loop has no null checks on sub profiles,
            // capabilities or their ids.
            for (SubProfileCapabilityConstraints.SubProfile sp : spCapConstraints.getSubProfiles()) {
               for (CapabilityInstance ci : sp.getCapability()) {
                  String namespace = ci.getId().getNamespace();
                  if (Namespace.isIOFilterNamespace(namespace)) {
                     // remove the vibid
                     String newCapId = removeVibId(ci.getId().getId());
                     log.debug("Updating IO filter capability {} to {} in profile {}",
                           new Object[] {ci.getId().getId(), newCapId, cbp.getProfileId().getUniqueId()});
                     // Ideally every capability should be in the format
                     // <IOFilterName>@<IOFilterType>@<AttrName>:<AttrValue>
                     // If we find a cap which is not in this format then we log a warning
                     // and leave it unchanged.
                     if (newCapId == null) {
                        log.warn("Invalid format for IO filter capability found in profile: {}",
                              cbp.getProfileId().getUniqueId());
                     } else {
                        ci.getId().setId(newCapId);
                        // The namespace is set from the id after the vib id is removed, so every
                        // vib of one filter ends up under one namespace; a null result keeps the
                        // old namespace.
                        String filterName = PBMUtils.getIOFilterNameCapabilityWithoutVibId(newCapId);
                        if (filterName != null) {
                           ci.getId().setNamespace(filterName);
                        }
                        updated = true;
                     }
                  }
               }
            }
         }

         if (updated) {
            updatedProfiles.add(cbpVo);
         }
      }

      // Changed profiles are written in one batch update, and only when something changed.
      if (updatedProfiles.size() > 0) {
         log.info("Upgrading policies having IO filters. Total count: {}", updatedProfiles.size());
         persistenceManager.update(updatedProfiles);
      }
   }

   /**
    * Upgrade the compliance result related to profile mismatch in older SPBM versions
    */
   private boolean upgradeOutOfDateCompliance(RollupComplianceResult rollup) {
      // Only results with a profile mismatch are marked outOfDate, the rollup as a whole plus each
      // mismatched entry; returns whether anything changed.
      if (rollup.isProfileMismatch()) {
         log.debug("Upgrading out of date compliance for {}", rollup.getEntity());
         rollup.setOverallComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.toString());
         for (ComplianceResult compRes : rollup.getResult()) {
            if (compRes.isMismatch()) {
               compRes.setComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.toString());
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Upgrade the compliance result related to profile mismatch in older SPBM versions
    */
   public void upgradeOutOfDateCompliance() {
      List<VersionedObject<? extends Serializable>> rollupToBeUpdated =
            new ArrayList<VersionedObject<? extends Serializable>>();
      List<VersionedObject<RollupComplianceResult>> rollupVoList =
            persistenceManager.getAllRollupComplianceResults();
      for (VersionedObject<RollupComplianceResult> rollupVo : rollupVoList) {
         RollupComplianceResult rollup = rollupVo.getValue();
         if (upgradeOutOfDateCompliance(rollup)) {
            rollupToBeUpdated.add(rollupVo);
         }
      }
      // Unlike the IO filter upgrade, update is called even when the list is empty.
      log.info("Upgrading out of date compliance for {} entities", rollupToBeUpdated.size());
      persistenceManager.update(rollupToBeUpdated);
   }
}
