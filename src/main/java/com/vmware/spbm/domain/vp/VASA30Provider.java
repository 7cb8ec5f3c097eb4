/*
 * Answers policy operations for VASA 3.0 and persistence-namespace providers, mostly by calling
 * the storage service's PolicyManager. Compliance is decided only from the namespace of the blob's
 * first capability instance. Replication groups are queried once per storage container: the tasks
 * run on a shared vendor-provider thread pool, and their results are merged into one set, with
 * failed containers turned into fault entries. Compatibility asks the policy manager for matching
 * containers, describing the request with a fixed storage-provisioning server object. Server
 * object specs come from the ServerObjectRefMapper held by PbmLocalService, and VendorProvider
 * hands out the single eager instance.
 */
package com.vmware.spbm.domain.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.ServerObjectRefMapper;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.storage.common.data.ServerObjectSpec;
import com.vmware.vim.storage.common.data.policy.QueryVasaPolicyResult;
import com.vmware.vim.storage.common.data.policy.placement.MatchingContainerInfo;
import com.vmware.vim.storage.common.data.policy.placement.ProvisioningEnum;
import com.vmware.vim.storage.common.data.policy.placement.QueryMatchingContainerSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * Profile Router implementation for VASA30 policies.
 */
public class VASA30Provider extends VendorProvider {

   private static final Logger _logger = SPSLoggerFactory.getLogger(VASA30Provider.class);

   /**
    * Built when the class loads and returned by both of VendorProvider's selectors and by
    * getVasa30Provider; the private constructor keeps it the only instance that other classes can
    * get.
    */
   protected static VASA30Provider
      instance =
      new VASA30Provider();

   /**
    * Pool from ThreadPoolFactory that runs the per-container queryPolicy tasks submitted by
    * queryReplicationGroups.
    */
   private ExecutorService _executor = ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.VENDOR_PROVIDER);

   private VASA30Provider() {
   }

   /**
    * Returns compliant status for vSANDirect policies, non-compliant otherwise.
    */
   @Override
   public Set<ComplianceResult> getCompliance(
         ProfileProcessor profileProcessor,
         PolicyBlob blob,
         Set<EntitySubject> entitySubjects)
         throws Exception
   {
      // Only the first capability instance's namespace decides the status, and the comparison
      // ignores case, so "VSANDIRECT" also counts as compliant. A blob with no capability
      // instances makes next() throw NoSuchElementException.
      boolean vsanDBlob = blob.getCapabilityInstances().iterator().next().getNamespace()
            .equalsIgnoreCase("vSANDirect");
      // Every entity subject gets the same status, together with the blob's capability instances.
      return ComplianceResultFactory.createComplianceResults(entitySubjects,
            vsanDBlob ? ComplianceResult.ComplianceStatus.compliant :
                  ComplianceResult.ComplianceStatus.nonCompliant,
            blob.getCapabilityInstances());
   }

   @Override
   public Set<QueryReplicationGroupResult> queryReplicationGroups(
         ProfileProcessor profileProcessor,
         PolicyBlob policyBlob,
         Set<EntitySubject> entitySubjects)
               throws Exception
   {
      // Mapping of storage container id against ServerObjects
      Map<String, Set<EntitySubject>> input = ComplianceUtil.aggregateByStorageId(entitySubjects);
      // Initialize policy manager, used below
      PolicyManager manager = profileProcessor.getStorageService().getPolicyManager();
      // Map of container id against task created for calling queryPolicy method.
      Map<String, Future<QueryVasaPolicyResult[]>> taskList =
            new HashMap<String, Future<QueryVasaPolicyResult[]>>();
      // Subjects are grouped by storage container, so there is one task per container. For
      // example, two VMs on container c1 and one on c2 give two queryPolicy calls.
      for (Map.Entry<String, Set<EntitySubject>> entry : input.entrySet()) {
         // Final locals are captured by the anonymous Callable below, so each task queries its own
         // container and subjects.
         final String containerId = entry.getKey();
         final Set<EntitySubject> entitySubject = entry.getValue();
         ComplianceUtil.getServerObjectRefFromSubjects(entry.getValue());
         // The task runs on a pool thread. A null or empty result, or an exception from
         // queryPolicy, surfaces later as an ExecutionException from future.get.
         Callable<QueryVasaPolicyResult[]> worker = new Callable<QueryVasaPolicyResult[]>() {
            @Override
            public QueryVasaPolicyResult[] call() throws Exception {
               // Convert ServerObjectRefs to ServerObjectSpecs
               ServerObjectSpec[] serverObjects =
                     getServerObjectRefMapper().createServerObjectSpec(entitySubject);
               // Call for policy query
               QueryVasaPolicyResult[] result = manager.queryPolicy(containerId, serverObjects);
               // The result must be neither null nor empty
               Preconditions.checkNotNull(result, "QueryVasaPolicyResult array cannot be null");
               // An empty result is treated as a failure, so that container's subjects get fault
               // entries instead of silently getting no entries.
               Preconditions.checkArgument(result.length > 0,
                     "QueryVasaPolicyResult array cannot be empty");
               return result;
            }
         };
         // All tasks are submitted before any result is awaited, so the containers are queried at
         // the same time. Keying futures by container id lets a failure be mapped back to that
         // container's input subjects.
         taskList.put(containerId, _executor.submit(worker));
      }
      // Process the results
      Set<QueryReplicationGroupResult> result = new HashSet<QueryReplicationGroupResult>();
      // get() blocks on each future in turn, so the loop finishes only after every container's
      // task has completed or failed.
      for (Map.Entry<String, Future<QueryVasaPolicyResult[]>> entry : taskList.entrySet()) {
         String containerId = entry.getKey();
         Future<QueryVasaPolicyResult[]> future = entry.getValue();
         try {
            QueryVasaPolicyResult[] queryVasaPolicyResults = future.get();
            // Each policy result becomes one replication result that copies its fault, object and
            // replication group id.
            for (QueryVasaPolicyResult policyResult : queryVasaPolicyResults) {
               QueryReplicationGroupResult replication = new QueryReplicationGroupResult();
               replication.setFault(policyResult.getFault());
               replication.setObject(policyResult.getObject());
               replication.setReplicationGroupId(policyResult.getReplicationGroupId());
               result.add(replication);
            }
         } catch (Exception e) {
            Exception e1 = e;
            // An interrupt stays set, so the remaining waits end at once with a fault result.
            if (e1 instanceof InterruptedException) {
               Thread.currentThread().interrupt();
            }
            // The new exception wraps the worker's cause, so the log and the fault entries carry
            // the task's own failure rather than the executor's wrapper.
            if (e1 instanceof ExecutionException) {
               e1 = new Exception(e1.getCause());
            }
            _logger.error("Exception occurred getting compliance results", e1);
            // A failure marks every subject of that container with the error, while results
            // already collected for other containers are kept.
            Set<EntitySubject> errorEntities = input.get(containerId);
            result.addAll(ComplianceUtil.getReplicationGroupResultForInvalidSubjects(
                  errorEntities, e1));
         }
      }
      return result;
   }

   /**
    * Like the VASA 2.0 version, exceptions are not passed on but come back as error results for
    * the hub subjects.
    */
   @Override
   public List<CompatibilityResult> getCompatibilityResults(
         ProfileProcessor profileProcessor,
         PolicyBlob blob,
         List<PlacementHubSubject> hubSubjects)
         throws Exception
   {
      _logger.debug("[getCompatibilityResults] Requested, for VP: {}, hub subjects: {}", this, hubSubjects);
      try (
            SimpleTimeCounter counter = new SimpleTimeCounter(getClass().getName()
                  + ": [getCompatibilityResults]", _logger, Level.DEBUG)) {
         // The server object is a fixed reference rather than a real entity: its key is the
         // StorageProvisioning name and its type is virtualDiskId.
         ServerObjectRef serverObjectRef = new ServerObjectRef();
         serverObjectRef.setKey(ProvisioningEnum.StorageProvisioning.name());
         serverObjectRef.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
         ServerObjectSpec serverObject =
               getServerObjectRefMapper()
               .createServerObjectSpec(serverObjectRef);
         // The spec combines the blob, the hub subjects, the fixed size argument and the synthetic
         // server object.
         QueryMatchingContainerSpec spec =
               ComplianceUtil.convertToQueryMatchingContainerSpec(blob, hubSubjects, 2048L, serverObject);
         PolicyManager policyManager = profileProcessor.getStorageService().getPolicyManager();
         MatchingContainerInfo[] matchingInfo = policyManager.queryMatchingContainer(spec);
         // The matching-container answers from the policy manager are converted into the
         // compatibility results that are returned.
         return ComplianceUtil.convertToCompatibilityResult(matchingInfo);
      } catch (Exception ex) {
         _logger.error("Error occurred during getCompatibilityResults", ex);
         return ComplianceUtil.constructCompatibilityResult(hubSubjects, ex, null);
      }
   }

   /**
    * Post reconfigure is a no-op for VASA 3.0 providers.
    */
   @Override
   public void postPolicyReconfigureNotify(
         ProfileProcessor profileProcessor,
         ReplicationManager replicationManager,
         Set<EntityAssociationOperation> entityAssociations, UserAuth userAuth) {
      // Only logs at DEBUG; no notification reaches the provider.
      _logger.debug("VASA30Provider does not implement postPolicyReconfigureNotify");
   }

   /**
    * The mapper is looked up from PbmLocalService on each call rather than kept in a field.
    */
   private ServerObjectRefMapper getServerObjectRefMapper() {
      return PbmLocalService.getInstance().getServerObjectRefMapper();
   }
}
