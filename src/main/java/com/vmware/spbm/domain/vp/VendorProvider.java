/*
 * Base type for the provider routers, plus static methods that choose which singleton handles a
 * policy blob. One selector uses only the namespace type of the blob's owner. The other also uses
 * the datastore's persistence namespace and VASA version. Both return a subclass's eager instance,
 * or log a warning and return null. Subclasses implement compliance, replication-group queries,
 * compatibility and post-reconfigure notification.
 */
package com.vmware.spbm.domain.vp;

import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Base class for vendor providers. Picks the provider implementation that handles
 * the operations of a policy blob.
 */
public abstract class VendorProvider {

   private static final Logger _logger = SPSLoggerFactory.getLogger(VendorProvider.class);

   /**
    * Checks run in order: external VAIO data service gives VAIO30, internal VAIO data service
    * gives VAIO15, and persistence or persistence data service gives VASA30. This selector never
    * returns the VASA 2.0 provider. Because equals is called on the enum constant, a null
    * namespace type falls through to the warning and null.
    */
   public static VendorProvider
   getVendorProvider(
         PolicyBlob blob) {
      SchemaNamespaceInfo.NamespaceTypeEnum namespaceType = blob.getOwner().getNamespaceType();
      if (SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(namespaceType)) {
         return VAIO30Provider.instance;
      } else if (SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.equals(namespaceType)) {
         return VAIO15Provider.instance;
      } else if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.equals(namespaceType) ||
               SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.equals(namespaceType)){
         return VASA30Provider.instance;
      }
      _logger.warn("No vendor provider found for blob: {}", blob);
      return null;
   }

   /**
    * External VAIO blobs are routed before storageInfo is read, so they succeed even when it is
    * null. Every other blob needs storage info whose persistence namespace appears among the
    * owner's ids.
    */
   public static VendorProvider
   getVendorProvider(
         PolicyBlob blob,
         StorageIdInfo storageInfo) {
      SchemaNamespaceInfo.NamespaceTypeEnum namespaceType = blob.getOwner().getNamespaceType();
      if (SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(namespaceType)) {
         return VAIO30Provider.instance;
      }

      if (storageInfo == null) {
         _logger.warn("StorageInfo is null for blob: {}", blob);
         return null;
      }

      String datastoreNamespace = storageInfo.getPersistenceNamespace();
      String datastoreVasaVersion = storageInfo.getVasaVersion();

      // If provider has persistence namespace, it's VASA provider.
      if (blob.getOwner().getOwnerIds().contains(datastoreNamespace)) {
         // Version 2.0 or 1.5 means a VASA 2.0 provider, version 3.0 or above a VASA 3.0 provider.
         if ("2.0".equals(datastoreVasaVersion) || "1.5".equals(datastoreVasaVersion)) {
            // The version is compared as an exact string. For example, an owner whose ids contain
            // the datastore namespace and a version of "1.5" gets the VASA 2.0 provider, while
            // "3.0" goes to the VASA30 branch.
            return VASA20Provider.instance;
         } else if (PBMUtils.isVasaVersion3OrAbove(datastoreVasaVersion)) {
            return VASA30Provider.instance;
         }
      }

      // Reached when the owner ids lack the datastore namespace, or when the version matches
      // neither branch; the caller gets null.
      _logger.warn("No vendor provider found for blob: {}, storageId: {}", blob,
               storageInfo.getStorageId());
      return null;
   }

   @Override
   public String toString() {
      // The class name is what the subclasses' "for VP: {}" debug logs print.
      return this.getClass().getName();
   }

   /**
    * Retrieves compliance information between provided entities and PolicyBlob.
    */
   public abstract Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
         PolicyBlob blob, Set<EntitySubject> entities) throws Exception;

   /**
    * The VASA 2.0 subclass throws NotSupported here, while the VASA 3.0 subclass queries each
    * storage container.
    */
   public abstract Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor,
         PolicyBlob policyBlob,
         Set<EntitySubject> entities)
               throws Exception;

   /**
    * Return metadata describing provider list match for a policy.
    */
   public abstract List<CompatibilityResult> getCompatibilityResults(
         ProfileProcessor profileProcessor,
         PolicyBlob blob,
         List<PlacementHubSubject> hubSubjects)
         throws Exception;

   /**
    * Notifies the vendor provider about attach and detach operations on entities.
    */
   public abstract void postPolicyReconfigureNotify(
         ProfileProcessor profileProcessor,
         ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations,
         UserAuth userAuth)
      throws Exception;

   /**
    * Returns the VASA 3.0 singleton directly, without looking at any blob or storage info.
    */
   public static VendorProvider getVasa30Provider() {
      return VASA30Provider.instance;
   }
}
