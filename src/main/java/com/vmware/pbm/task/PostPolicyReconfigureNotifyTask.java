/*
 * Notifies vendor providers after policy associations change. Maps of profile ids to entities are
 * turned into associate and dissociate operations, which are grouped by the owner ids of their
 * policy blob. Each group is posted to that blob's vendor provider on the POLICY_BLOB pool. Every
 * setter is expected to be called before call(), which reads both maps at once. call then waits on
 * each posted group in submission order and rethrows the cause of the first failure it meets.
 */
package com.vmware.pbm.task;

import com.google.common.collect.Sets;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.PolicyAssociation;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.spbm.domain.vp.VendorProvider;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * A Callable, so one configured instance can be submitted to an executor; its inputs arrive
 * through the setters.
 */
public class PostPolicyReconfigureNotifyTask implements Callable<Void> {
   private static final Logger log = SPSLoggerFactory.getLogger(PostPolicyReconfigureNotifyTask.class);
   /**
    * Profile id mapped to the entities that are being associated with that profile.
    */
   private Map<String, List<ServerObjectRef>> associationMap;
   /**
    * Profile id mapped to the entities that are being dissociated from that profile.
    */
   private Map<String, List<ServerObjectRef>> dissociationMap;
   private UserAuth userAuth;
   private ProfileProcessor profileProcessor;
   /**
    * Passed through unchanged to each vendor provider's notification.
    */
   private ReplicationManager replicationManager;
   private ExecutorService executor = ThreadPoolFactory.getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.POLICY_BLOB);

   public void setAssociationMap(Map<String, List<ServerObjectRef>> associationMap) {
      this.associationMap = associationMap;
   }

   public void setDissociationMap(Map<String, List<ServerObjectRef>> dissociationMap) {
      this.dissociationMap = dissociationMap;
   }

   public void setUserAuth(UserAuth userAuth) {
      this.userAuth = userAuth;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this.profileProcessor = profileProcessor;
   }

   public void setReplicationManager(ReplicationManager replicationManager) {
      this.replicationManager = replicationManager;
   }

   @Override
   public Void call() throws Exception {
      // Stays null when setup fails or there is nothing to post, which skips the waiting phase
      // below.
      List<Future<Void>> tasks = null;
      log.info("Starting task with associations {}, dissociations {}", associationMap.keySet(), dissociationMap.keySet());
      try {
         Set<EntityAssociationOperation> associationOps =
            computeEntityAssociationOperations(associationMap, EntityAssociationOperation.Operation.ASSOCIATE, profileProcessor);
         Set<EntityAssociationOperation> dissociationOps =
            computeEntityAssociationOperations(dissociationMap, EntityAssociationOperation.Operation.DISSOCIATE, profileProcessor);
         // Guava's union view; an operation that is equal in both sets is counted once.
         Set<EntityAssociationOperation> allOps = Sets.union(associationOps, dissociationOps);
         // With no operations, no worker is submitted and the call ends here.
         if (allOps.isEmpty()) {
            log.debug("No association change to post to VP");
            return null;
         }
         log.debug("Posting these association changes to VP: {}", allOps);

         // One worker per distinct owner-id set; for example, ops A and B owned by {p1} and C
         // owned by {p2} give two workers, one posting {A, B} and one posting {C}.
         Map<Set<String>, Set<EntityAssociationOperation>> entityAssociationsByOwner =
            aggregateEntityAssociationsByOwner(allOps);
         tasks = new ArrayList<>(entityAssociationsByOwner.size());
         for (final Set<EntityAssociationOperation> entityAssocOps : entityAssociationsByOwner.values()) {
            Callable<Void> task = new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  // Every group holds at least one operation, so next() always finds one. All
                  // operations in a group share owner ids, and the first one's blob is used to
                  // pick the provider.
                  PolicyBlob policyBlob = entityAssocOps.iterator().next().getPolicyBlob();
                  VendorProvider vp = VendorProvider.getVendorProvider(policyBlob);
                  // A blob with no matching provider is only logged, and that group still counts
                  // as done.
                  if (vp != null) {
                     vp.postPolicyReconfigureNotify(profileProcessor, replicationManager, entityAssocOps, userAuth);
                  } else {
                     log.info("No relevant VendorProvider for {}", policyBlob.getOwner());
                  }
                  return null;
               }
            };
            // Submitted right away, so groups post concurrently while the loop keeps building the
            // rest.
            tasks.add(executor.submit(
                  TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD)));
         }
      } catch (Exception e) {
         log.error("Error during setup for postPolicyReconfigureNotify", e);
         // A setup exception whose cause is an Exception is rethrown as that cause.
         if (e.getCause() instanceof Exception) {
            throw (Exception) e.getCause();
         }
      }

      if (tasks != null) {
         try {
            // Futures are awaited in submission order. The first failed group ends the loop, and
            // its cause is thrown.
            for (Future<Void> taskFuture : tasks) {
               taskFuture.get();
            }
         } catch (ExecutionException ex) {
            log.warn("Error when postPolicyReconfigureNotify", ex);
            // A worker's Exception is rethrown as itself; any other cause, such as an Error,
            // leaves the ExecutionException to be thrown.
            if (ex.getCause() instanceof Exception) {
               throw (Exception) ex.getCause();
            }
            throw ex;
         }
      }
      log.trace("Done with all tasks");
      return null;
   }

   /**
    * Builds a PolicyAssociation for each (profile id, entity) pair and collects the operations it
    * yields for the given operation type; the set merges equal operations from different entries.
    */
   private Set<EntityAssociationOperation> computeEntityAssociationOperations(
      Map<String, List<ServerObjectRef>> assocDissocMap,
      EntityAssociationOperation.Operation operation, ProfileProcessor profileProcessor)
      throws Exception {
      Set<EntityAssociationOperation> ops = new HashSet<EntityAssociationOperation>();

      for (Map.Entry<String, List<ServerObjectRef>> entry : assocDissocMap.entrySet()) {
         for (ServerObjectRef entity : entry.getValue()) {
            // Compares the type names as strings; file share entities are skipped and produce no
            // operations.
            if (ServerObjectRef.ObjectType.fileShareId.toString().equals(
                  entity.getObjectType().toString())) {
               continue;
            }
            PolicyAssociation.Builder builder = new PolicyAssociation.Builder();
            PolicyAssociation profileAssociation =
               builder.setEntity(entity).setProfileId(entry.getKey())
                  .setProfileProcessor(profileProcessor).setVcQuery(profileProcessor.getVcQuery())
                  .setFcdManager(profileProcessor.getFcdManager())
                  .build();
            ops.addAll(profileAssociation.computeEntityAssociationOperations(operation,
               profileProcessor));
         }
      }
      return ops;
   }

   /**
    * Groups operations by the set of owner ids on their policy blob. Keys are sets, so owner lists
    * with the same ids land in the same group.
    */
   private Map<Set<String>, Set<EntityAssociationOperation>> aggregateEntityAssociationsByOwner(
      Set<EntityAssociationOperation> entityAssocOps) {
      Map<Set<String>, Set<EntityAssociationOperation>> entityAssocsByOwner =
         new HashMap<Set<String>, Set<EntityAssociationOperation>>(entityAssocOps.size());

      for (EntityAssociationOperation entityAssocOp : entityAssocOps) {
         Set<String> owners = entityAssocOp.getPolicyBlob().getOwner().getOwnerIds();
         Set<EntityAssociationOperation> operations = entityAssocsByOwner.get(owners);
         if (operations == null) {
            // Each new group is sized for all operations, the most any one group can hold.
            operations = new HashSet<EntityAssociationOperation>(entityAssocOps.size());
            entityAssocsByOwner.put(owners, operations);
         }
         operations.add(entityAssocOp);
      }
      return entityAssocsByOwner;
   }
}
