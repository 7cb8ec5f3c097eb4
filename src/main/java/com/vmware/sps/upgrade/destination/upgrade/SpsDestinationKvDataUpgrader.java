/*
 * Moves VASA provider records and policy data into the kv stores during an upgrade. Provider
 * records go through the SMS kv persistence manager directly, while profiles, associations,
 * compliance data and IO filter policies are passed to the upgrade helper. Host-based vSAN
 * providers, those in the vSAN namespace whose version maps to version2, are left out on import
 * and deleted with their storage arrays and policy data during cleanup; providers lacking a
 * category get internal or external from their namespace. Every public method logs its input and
 * rethrows any exception as DestinationDataException, so the four setters must be called first.
 */
package com.vmware.sps.upgrade.destination.upgrade;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.upgrade.KvDataUpgradeHelper;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.vp.VasaProviderPolicyDataCleaner;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.sms.client.VasaClient;
import com.vmware.vim.sms.kvstore.KvStorePersistenceManager;
import com.vmware.vim.sms.kvstore.data.KvVendorProviderInfo;
import com.vmware.vim.sms.provider.vasa.VersionHandler;
import com.vmware.vim.sms.provider.vasa.doc.DocumentConstants;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SpsDestinationKvDataUpgrader implements SpsDestinationDataUpgrader {
   private static final Logger log = SPSLoggerFactory.getLogger(SpsDestinationKvDataUpgrader.class);
   private PersistenceManager pbmPersistenceManager;
   /**
    * Holds the provider records: read by uid or all at once, and saved, updated or deleted here;
    * storage arrays are also deleted through it.
    */
   private KvStorePersistenceManager smsPersistenceManager;
   private KvDataUpgradeHelper kvDataUpgradeHelper;
   private VasaProviderPolicyDataCleaner vasaProviderPolicyDataCleaner;

   public void setKvDataUpgradeHelper(KvDataUpgradeHelper kvDataUpgradeHelper) {
      this.kvDataUpgradeHelper = kvDataUpgradeHelper;
   }

   public void setPbmPersistenceManager(PersistenceManager pbmPersistenceManager) {
      this.pbmPersistenceManager = pbmPersistenceManager;
   }

   public void setSmsPersistenceManager(KvStorePersistenceManager smsPersistenceManager) {
      this.smsPersistenceManager = smsPersistenceManager;
   }

   public void setVasaProviderPolicyDataCleaner(VasaProviderPolicyDataCleaner vasaProviderPolicyDataCleaner) {
      this.vasaProviderPolicyDataCleaner = vasaProviderPolicyDataCleaner;
   }

   @Override
   public void upgradeVasaProviders(Map<String, VasaProviderInfo> vasaProviderInfos)
         throws DestinationDataException {
      try {
         // filter out vps which are already present in kvstore.
         List<KvVendorProviderInfo> kvVpInfos = new ArrayList<>();
         // A provider whose uid is already stored is skipped and its stored record is not touched,
         // so the kv data wins over the dump. Example: a dump of two providers where one uid
         // already exists yields one new record. The map key becomes the record's second
         // constructor argument.
         for (Map.Entry<String, VasaProviderInfo> entry : vasaProviderInfos.entrySet()) {
            KvVendorProviderInfo kvVpInfo = smsPersistenceManager.getVasaProviderInfo(entry.getValue().getUid());
            if (kvVpInfo == null) {
               kvVpInfo = new KvVendorProviderInfo(entry.getValue(), entry.getKey(), null);
               kvVpInfos.add(kvVpInfo);
            }
         }

         // filter out host based vsan vps
         filterOutHostBasedVsanVps(kvVpInfos);

         // populate vp category
         for (KvVendorProviderInfo kvVpInfo : kvVpInfos) {
            // The list now holds only new providers that are not host-based vSAN ones: the filter
            // call above removed those in place, and its returned list is ignored, so they are
            // never saved.
            VasaProviderInfo vpInfo = kvVpInfo.getVasaProviderInfo();
            // An existing category is kept; only a null one is set, on the provider info inside
            // the record, so the saved record includes it.
            if (vpInfo.getCategory() == null) {
               populateCategory(vpInfo);
            }

            log.info("[upgradeVasaProviders] Upgrading VASA provider data : {}", kvVpInfo);
            // Saves one record at a time; if a save throws, records saved earlier stay and the
            // rest are skipped before the exception is wrapped.
            smsPersistenceManager.save(kvVpInfo);
         }
      } catch (Exception e) {
         log.error("[upgradeVasaProviders] Failed to upgrade VASA provider data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws DestinationDataException {
      try {
         log.info("[upgradeProfiles] Upgrading storage profile data : {}", profiles);
         // The helper does the whole conversion and storage; this method only logs the list and
         // wraps failures, as the other helper-backed methods below do.
         kvDataUpgradeHelper.upgradeProfiles(profiles);
      } catch (Exception e) {
         log.error("[upgradeProfiles] Failed to upgrade storage profile data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeAssociations(List<EntityAssociationData> entityAssociationData)
         throws DestinationDataException {
      try {
         log.info("[upgradeAssociations] Upgrading profile association data : {}", entityAssociationData);
         kvDataUpgradeHelper.upgradeAssociations(entityAssociationData);
      } catch (Exception e) {
         log.error("[upgradeAssociations] Failed to upgrade profile assocation data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupComplianceResults)
         throws DestinationDataException {
      try {
         log.info("[upgradeRollupComplianceResults] Upgrading rollup compliance data : {}", rollupComplianceResults);
         kvDataUpgradeHelper.upgradeRollupComplianceResults(rollupComplianceResults);
      } catch (Exception e) {
         log.error("[upgradeRollupComplianceResults] Failed to upgrade rollup compliance data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeAllDatastoreIdsForComputeCompliance(List<String> datastoreQsIdList)
         throws DestinationDataException {
      try {
         log.info("Upgrading datastore compute compliance data : {}", datastoreQsIdList);
         kvDataUpgradeHelper.upgradeDatastoreComputeComplianceData(datastoreQsIdList);
      } catch (Exception e) {
         log.error("Failed to upgrade datastore compute compliance data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeIoFilterPolicies() throws DestinationDataException {
      try {
         log.info("Upgrading IO Filter policies");
         kvDataUpgradeHelper.upgradeIoFilterPolicies();
      } catch (Exception e) {
         log.error("Failed to upgrade IO Filter policies!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeOutOfDateCompliance() throws DestinationDataException {
      try {
         log.info("Upgrading out of date compliance");
         kvDataUpgradeHelper.upgradeOutOfDateCompliance();
      } catch (Exception e) {
         log.error("Failed to upgrade out of date compliance!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void
         removeHostBasedVsanVpsAndPopulateCategory() throws DestinationDataException {
      try {
         // The filter removes host-based vSAN entries from this collection through its iterator,
         // so the category loop below sees only the remaining providers; a collection that rejects
         // iterator removal throws and the whole call fails.
         Collection<KvVendorProviderInfo> kvVpInfos = smsPersistenceManager.getAllVpInfos().values();
         // remove host based vsan vps.
         List<KvVendorProviderInfo> filteredVsanKvVpInfos = filterOutHostBasedVsanVps(kvVpInfos);

         for (KvVendorProviderInfo filteredVsanKvVpInfo : filteredVsanKvVpInfos) {
            String providerUuid = filteredVsanKvVpInfo.getVasaProviderInfo().getUid();
            log.info("[removeHostBasedVsanVpsAndPopulateCategory] Removing host based VSAN VP : {}", providerUuid);

            // Vendor provider's associated data is removed separately.
            removeVpAssociatedData(providerUuid);
            // Associated data is removed before the record; if that cleanup throws, the record is
            // not deleted and a later call finds the provider again.
            smsPersistenceManager.delete(filteredVsanKvVpInfo);
         }

         // remaining VPs without a category get one.
         for (KvVendorProviderInfo kvVpInfo : kvVpInfos) {
            VasaProviderInfo vpInfo = kvVpInfo.getVasaProviderInfo();
            if (vpInfo.getCategory() == null) {
               populateCategory(vpInfo);
               // update, not save, because these records already exist in the store.
               smsPersistenceManager.update(kvVpInfo);
            }
         }
      } catch (Exception e) {
         log.error("[removeHostBasedVsanVpsAndPopulateCategory] "
               + "Failed to remove host based VSAN VPs and populate category field!", e);
         throw new DestinationDataException(e);
      }
   }

   /**
    * Deletes the provider's storage arrays, then its policy metadata and policy data through the
    * cleaner, keyed only by the provider uuid.
    */
   private void removeVpAssociatedData(String providerUuid) throws Exception {
      smsPersistenceManager.deleteStorageArrays(providerUuid);

      // passing empty providerId.
      vasaProviderPolicyDataCleaner.cleanUpMetadata(providerUuid, "");
      vasaProviderPolicyDataCleaner.cleanUp(providerUuid, "", false);
   }

   /**
    * Removes matching providers from the given collection and returns them in iteration order, so
    * callers get both halves from one pass. Example: [A vSAN version2, B other] leaves [B] in the
    * input and returns [A]; an empty input returns an empty list.
    */
   private List<KvVendorProviderInfo> filterOutHostBasedVsanVps(Collection<KvVendorProviderInfo> kvVpInfos) {
      List<KvVendorProviderInfo> filteredHostBasedVsanKvVpInfos = new ArrayList<>();
      Iterator<KvVendorProviderInfo> kvVpInfoIterator = kvVpInfos.iterator();
      while (kvVpInfoIterator.hasNext()) {
         KvVendorProviderInfo kvVpInfo = kvVpInfoIterator.next();

         // Filter out host based vsan vps
         if (isHostBasedVsanProvider(kvVpInfo.getVasaProviderInfo())) {
            kvVpInfoIterator.remove();
            filteredHostBasedVsanKvVpInfos.add(kvVpInfo);

            log.info("[filterOutHostBasedVsanVps] Filtered out host based VSAN VP: {}",
                  kvVpInfo.getVasaProviderInfo().getUid());
         }
      }

      return filteredHostBasedVsanKvVpInfos;
   }

   private boolean isHostBasedVsanProvider(VasaProviderInfo vpInfo) {
      log.debug("[isHostBasedVsanProvider] Checking if the provider {} is a host based(VASA 1.5) VSAN provider",
            vpInfo.getUid());

      // The namespace test comes first, so only vSAN providers have their version parsed; there
      // Float.valueOf throws on a null or non-numeric version, which fails the calling public
      // method through its catch.
      if (!DocumentConstants.VSAN_PROVIDER_NAMESPACE.equals(vpInfo.getNamespace())) {
         log.debug("[isHostBasedVsanProvider] Not a VSAN provider");
         return false;
      }

      // check if the provider version is of type(VASA 1.5), the version
      // of host based vsan providers.
      VasaClient.Version vpVersion = VersionHandler.getVasaVersion(Float.valueOf(vpInfo.getVasaVersion()));
      // Only a version that VersionHandler maps to version2 marks the provider host-based; any
      // other mapping returns false.
      if (!VasaClient.Version.version2.equals(vpVersion)) {
         log.debug("[isHostBasedVsanProvider] Not a host based VSAN provider");
         return false;
      }

      log.debug("[isHostBasedVsanProvider] Is a host based VSAN provider");
      return true;
   }

   /**
    * Sets the VP category: "internal" for internal providers,
    * "external" for all others.
    *
    * @param vpInfo
    */
   private void populateCategory(VasaProviderInfo vpInfo) {
      // Overwrites any current category; both callers call it only when the category is null.
      if (isInternalVasaProvider(vpInfo.getNamespace())) {
         vpInfo.setCategory(VasaProviderInfo.Category.internal.name());
      } else {
         vpInfo.setCategory(VasaProviderInfo.Category.external.name());
      }
   }

   /**
    * <p>
    * Checks whether the VASA provider is an internal one by checking the namespace.
    * <ul>
    * <li> a VP is said to be internal if its namespace is the VSAN or the IOFILTERS namespace
    *</ul>
    *
    * @param namespace
    *           namespace of the VASA provider.
    *
    * @return true if the VP is an internal one
    */
   private boolean isInternalVasaProvider(String namespace) {
      // Exact, case-sensitive matches; a null namespace fails both checks and counts as external.
      return DocumentConstants.VSAN_PROVIDER_NAMESPACE.equals(namespace)
            || "IOFILTERS".equals(namespace);
   }

}
