package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.util.Constants;
import com.vmware.vim.binding.impl.sms.ReplicationGroupFilterImpl;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.sms.storage.replication.QueryReplicationGroupSuccessResult;
import com.vmware.vim.binding.sms.storage.replication.ReplicationState;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

/**
 * Collects, per replication profile, the fault domains of the target replicas by querying the
 * storage manager for the profiles' replication groups.
 */
public class SameTargetFaultDomainRule extends AbstractFaultDomainRule {

   private StorageService storageService;

   private Logger log = SPSLoggerFactory.getLogger(SameTargetFaultDomainRule.class);

   public void setStorageService(StorageService storageService) {
      this.storageService = storageService;
   }

   @Override
   protected String getName() {
      return "target";
   }

   @Override
   protected List<FaultDomains>
         getFaultDomains(List<ProfileSpec> profileSpecs) throws ValidationException {

      List<ReplicationGroupId> replicationIds = new ArrayList<>(profileSpecs.size());
      for (ProfileSpec profileSpec : profileSpecs) {
         ReplicationGroupId replicationGroupId = getReplicationGroupId(profileSpec);
         if (replicationGroupId != null && !hasAutoRgDeviceId(replicationGroupId)) {
            replicationIds.add(replicationGroupId);
         }
      }

      if (replicationIds.isEmpty()) {
         /*
          * This can happen when:
          * 1) The DeviceGroupId is auto generated - hemce no real replication set has been made yet
          * 2) The profile has only ProfileSpec (not DefinedProfile Spec)
          * 
          * We just skip over.
          */
         return Collections.emptyList();
      }

      // The ReplicationGroupId memory references in 'replicationIds' are related to input ProfileSpec.
      // We need to store the result as a response from query based on deviceGroupId
      // in ReplicationGroupId below. Here, we would store the targetFaultDomainIds against
      // ReplicationGroupId in the same order as that in ProfileSpec list.
      // Map of {hash code of ReplicationGroupId, ReplicationGroupId}
      Map<String, ReplicationGroupId> repGrpIdHashToRepGrpId =  replicationIds.stream()
            .collect(Collectors.toMap(k -> Integer.toString(getHashCode(k)), Function.identity(),
                     (orig, dup) -> orig));

      // there can be duplicate GroupIds in the input replicationIds list of profile specs,
      // we skip those.
      List<ReplicationGroupId> uniqueRepGrpIds =
               repGrpIdHashToRepGrpId.values().stream().collect(Collectors.toList());

      // Only unique group ids are sent, so the result array is read by the same index as
      // uniqueRepGrpIds.
      ReplicationGroupFilter replGroupFilter = new ReplicationGroupFilterImpl();
      replGroupFilter.setGroupId(uniqueRepGrpIds.toArray(
            new ReplicationGroupId[uniqueRepGrpIds.size()]));

      StorageManager storageManager = storageService.getStorageManager();

      // The call is asynchronous; get() blocks until the storage manager answers or fails.
      Future<GroupOperationResult[]> future = new ClientFutureImpl<>();
      storageManager.queryReplicationGroupInfo(replGroupFilter, future);

      GroupOperationResult[] groupOperationResults = null;

      try {
         groupOperationResults = future.get();
      } catch (InterruptedException e) {
         String msg = "Exception when fetching target fault domains";
         log.error(msg, e);
         throw new ValidationException(msg, e);
      } catch (ExecutionException e) {
         // The cause is unwrapped so the ValidationException carries the real failure rather than
         // the ExecutionException wrapper.
         Exception ex = ExceptionUtil.unwrapExecutionException(e);
         String msg = "Exception when fetching target fault domains";
         log.error(msg, ex);
         throw new ValidationException(msg, ex);
      }

      if (log.isDebugEnabled()) {
           log.debug("Got replication group info {}", Arrays.toString(groupOperationResults));
       }
      if (ArrayUtils.isEmpty(groupOperationResults)) {
         // something went wrong
         String msg = "Cannot validate due to empty replication group info";
         log.error("{} for: {}", msg, replicationIds);
         throw new ValidationException(msg);
      }

      List<FaultDomains> targetFaultDomains = new ArrayList<>();

      Map<String, FaultDomains> repGrpIdHashToTargetFD = new HashMap<>();
      // Assumes one result per requested group, in request order; a shorter result array ends in
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < uniqueRepGrpIds.size(); i++) {
         GroupOperationResult result = groupOperationResults[i];
         // Any failure result for any group fails the whole validation.
         if (!(result instanceof QueryReplicationGroupSuccessResult)) {
            String msg = "Error fetching target replication group info";
            log.error("{}: {}", msg, result);
            throw new ValidationException(msg);
         }

         QueryReplicationGroupSuccessResult replGrpResult =
               (QueryReplicationGroupSuccessResult) result;

         GroupInfo groupInfo = replGrpResult.getRgInfo();

         if (groupInfo instanceof SourceGroupInfo) {
            SourceGroupInfo.ReplicationTargetInfo[] replicas =
                  ((SourceGroupInfo) groupInfo).getReplica();

            // A source group without replica info has no target to compare, which is treated as an
            // error, not a skip.
            if (replicas == null) {
               String msg = "Could not find target replication info";
               log.error("{} from: {}", msg, groupInfo);
               throw new ValidationException(msg);
            }

            FaultDomains targetFaultDomain = new FaultDomains();
            // A source group with several replicas yields one FaultDomains holding every replica's
            // target fault domain id.
            for (SourceGroupInfo.ReplicationTargetInfo replica : replicas) {
               targetFaultDomain.addFaultDomainId(replica.getTargetGroupId().getFaultDomainId()
                  .getId());
            }
            String repGrpIdHash = Integer.toString(getHashCode(uniqueRepGrpIds.get(i)));
            if (repGrpIdHashToTargetFD.get(repGrpIdHash) == null) {
               repGrpIdHashToTargetFD.put(repGrpIdHash, targetFaultDomain);
            }
         } else if (groupInfo instanceof TargetGroupInfo) {
            String replicationState = ((TargetGroupInfo) groupInfo).getState();
            ReplicationState currentReplState = null;

            try {
              currentReplState = ReplicationState.valueOf(replicationState);
            } catch (NullPointerException | IllegalArgumentException e) {
               String msg = "Invalid replication state in TargetGroupInfo " + replicationState;
               log.error(msg);
               throw new ValidationException(msg, e);
            }

            // A target group is only acceptable while failed over or in test; in those states it
            // adds no fault domain and so takes no part in the comparison.
            if (!ReplicationState.FAILEDOVER.equals(currentReplState) &&
                !ReplicationState.INTEST.equals(currentReplState)) {
              String msg = "TargetGroupInfo received when target in " + currentReplState + " state";
              log.error(msg);
              throw new ValidationException(msg);
            } else {
               // no need to get the fault domain id here as we are only interested in validating
               // targetFaultDomainId of the source RG and we have that anyway, so
               // all is well and validation should pass.
               log.debug("Skipping validation during replication state {}", currentReplState);
            }
         } else {
            String msg = "Unknown type of GroupInfo";
            log.error("{}: {}", msg, groupInfo);
            throw new ValidationException(msg);
         }
      }

      // Walks the original list, duplicates included, so the output follows the input profile
      // order; groups that came back as target groups have no entry and are omitted.
      replicationIds.stream().forEach(e -> {
         String repGrpIdHash = Integer.toString(getHashCode(e));
         FaultDomains targetFaultDomain = repGrpIdHashToTargetFD.get(repGrpIdHash);
         if(targetFaultDomain != null) {
            targetFaultDomains.add(targetFaultDomain);
         }
      });

      return targetFaultDomains;
   }

   /**
    * Both the fault domain id and device group id must be non-null, else this throws
    * NullPointerException. Distinct ids that share a hash are treated as one group.
    */
   private int getHashCode(ReplicationGroupId repGrpId) {
      return new HashCodeBuilder(17, 37)
              .append(repGrpId.getFaultDomainId().getId())
              .append(repGrpId.getDeviceGroupId().getId())
              .toHashCode();
   }

   /*
    * If replication is for only intra vc fault domain and host based replication is out of
    * policy scope, there is a chance that groupid passed in ReplicationGroupId is "auto-generated"
    * by vc. This groupid in not same as that stored in Storage Replication group maintained by SPS.
    * GroupId in auto-generated deviceId(special guid "ffffffff-ffff-ffff-ffff-ffffffffffff") hence
    *  we cannot use this id to do query on target RG id.
    *
    */
   private boolean hasAutoRgDeviceId(ReplicationGroupId replicationGroupId) {
      DeviceGroupId deviceGroupId = replicationGroupId.getDeviceGroupId();
      return (deviceGroupId != null && Constants.AUTO_RG_DEVICE_GROUP_ID.equals(deviceGroupId.getId()));
   }

   /**
    * Get ReplicationGroupId for the profile spec.
    */
   private ReplicationGroupId getReplicationGroupId(ProfileSpec profileSpec) {
      // Returning null makes the caller skip this profile instead of failing.
      if (profileSpec == null) {
         // this is not expected
         log.debug("No profile spec");
         return null;
      }
      if (!(profileSpec instanceof DefinedProfileSpec)) {
         log.debug("Ignoring non-DefinedProfileSpec {}", profileSpec);
         return null;
      }
      DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
      ReplicationSpec replSpec = definedProfile.getReplicationSpec();
      if (replSpec == null) {
         // this is not expected and cannot happen in the defined profile spec
         log.debug("No replication spec present in profile {}", definedProfile.getProfileId());
         return null;
      }
      return replSpec.getReplicationGroupId();
   }

}
