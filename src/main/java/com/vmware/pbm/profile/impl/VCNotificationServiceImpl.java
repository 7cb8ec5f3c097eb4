package com.vmware.pbm.profile.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.profile.VCNotificationService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.impl.vim.IoFilterManager_Impl.SpbmIoFilterInfoImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vim.IoFilterManager.SpbmIoFilterInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdException;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdServiceContentHelper;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * Forwards IOFilter rule changes of a profile to VC asynchronously, each notification running as a
 * child task on the configured executor.
 */
public class VCNotificationServiceImpl implements VCNotificationService {

   private PbmTaskExecutor taskExecutor;
   private final VpxdClientManager adminConnVpxdClientManager;
   private ProfileProcessor profileProcessor;
   /**
    * Defaults: three attempts separated by three seconds, so a failing update costs about six
    * seconds of waiting before it is given up.
    */
   private int maxAttempts = 3;
   private int sleepIntervalSecs = 3;

   /**
    * Constructor with parameters.
    * @param adminConnVpxdClientManager AdminConn VpxdClientManager
    * @param profileProcessor ProfileProcessor
    */
   public VCNotificationServiceImpl(
      VpxdClientManager adminConnVpxdClientManager,
      ProfileProcessor profileProcessor) {
      this.adminConnVpxdClientManager = Preconditions.checkNotNull(
         adminConnVpxdClientManager, "adminConnVpxdClientManager");
      this.profileProcessor = profileProcessor;
   }

   /**
    * Sets the Task Executor.
    * @param pbmTaskExecutor
    */
   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      // Must be set before either update method is called; both submit through this executor
      // without a null check.
      this.taskExecutor = pbmTaskExecutor;
   }


   /**
    * Sets the max attempt number of tries that will be performed for the processing event.
    *
    * @param maxAttempts retries dues to exceptions
    */
   public void setMaxAttempts(final int maxAttempts) {
      // only accept a configuration of at least 1 to ensure desired behavior
      if (maxAttempts >= 1) {
         // Values below 1 are ignored and the previous setting is kept, so the retrier always
         // makes at least one attempt.
         this.maxAttempts = maxAttempts;
      }
   }

   /**
    * Sets the time interval in seconds that will separate the retry attempts.
    *
    * @param sleepIntervalSecs time interval in seconds between retries
    */
   public void setSleepIntervalSecs(final int sleepIntervalSecs) {
      // Not range checked; the value goes straight into the retry delay.
      this.sleepIntervalSecs = sleepIntervalSecs;
   }

   /**
    * Notifies VC for a Profile update. This method will compute the IOFilter rules and will notify
    * VC if necessary.
    */
   @Override
   public void updateIOFilterPolicyChange(ProfileId profileId,
                                          CapabilityConstraints origConstraints,
                                          CapabilityConstraints updatedConstraints) {
      UpdateVCTask task = new UpdateVCTask(profileId, origConstraints, updatedConstraints);
      task.setProfileProcessor(profileProcessor);

      // Submission returns at once; failures are only logged inside the task and never reach the
      // caller.
      taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD));
   }

   /**
    * Notifies VC for a Profile update and provides the specific IOFilter rules that have changed.
    */
   @Override
   public void updateIOFilterPolicyChange(ProfileId profileId, SpbmIoFilterInfo[] spbmIoFilterInfos) {
      // The caller's filter infos are sent as given, skipping the comparison of old and new
      // constraints.
      UpdateVCTask task = new UpdateVCTask(profileId, spbmIoFilterInfos);
      task.setProfileProcessor(profileProcessor);

      taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD));
   }

   /**
    * Task used to update VC for a profile change.
    */
   class UpdateVCTask implements Callable<Void> {

      /**
       * Carries either two constraint sets to diff or a precomputed filter list; a null list
       * selects the diff path in call().
       */
      private Logger _log = SPSLoggerFactory.getLogger(UpdateVCTask.class);

      private ProfileId profileId;
      private CapabilityConstraints origConstraints;
      private CapabilityConstraints updatedConstraints;
      private ProfileProcessor profileProcessor;
      private SpbmIoFilterInfo[] spbmIoFilterInfos;

      UpdateVCTask(
            ProfileId profileId,
            CapabilityConstraints origConstraints,
            CapabilityConstraints updatedConstraints) {

         this.profileId = profileId;
         this.origConstraints = origConstraints;
         this.updatedConstraints = updatedConstraints;
         this.spbmIoFilterInfos = null;
      }

      UpdateVCTask(
            ProfileId profileId,
            SpbmIoFilterInfo[] spbmIoFilterInfos) {

         this.profileId = profileId;
         this.origConstraints = null;
         this.updatedConstraints = null;
         this.spbmIoFilterInfos = spbmIoFilterInfos;
      }

      public void setProfileProcessor(ProfileProcessor profileProcessor) {
         this.profileProcessor = profileProcessor;
      }

      void setContext(
            ProfileId profileId,
            CapabilityConstraints origConstraints,
            CapabilityConstraints updatedConstraints) {

         this.profileId = profileId;
         this.origConstraints = origConstraints;
         this.updatedConstraints = updatedConstraints;
         _log = SPSLoggerFactory.getLogger(UpdateVCTask.class);
      }

      /**
       * Compares 2 IOFilter info objects and returns true if they have the same filter type for
       * each VIB Id.
       *
       * @param iofOrig
       * @param iofUpdated
       * @return
       */
      private boolean isSameIOFilterInfo(final IofilterInfo[] iofOrig,
            final IofilterInfo[] iofUpdated) {

         // A different count is treated as a change, so the whole updated list is sent.
         if (iofOrig.length != iofUpdated.length) {
            // case when VIB was removed
            // VC will sync when the VIB is uninstalled
            return false;
         }

         // Keyed by vibId; a duplicate vibId in the original keeps only its last filter type.
         final Map<String, String> iofilters = new HashMap<>(iofOrig.length);
         for (final IofilterInfo info : iofOrig) {
            iofilters.put(info.vibId, info.filterType);
         }
         for (final IofilterInfo info : iofUpdated) {
            if (!iofilters.containsKey(info.vibId)) {
               // VIB not present in original capabilities
               return false;
            } else {
               // case when VIB filter type was updated
               final String filterType = iofilters.get(info.vibId);
               // Null filter types compare equal to each other, so null versus null is not a
               // change.
               final boolean isSameFilterType = filterType == null ? info.filterType == null
                     : filterType.equals(info.filterType);
               if (isSameFilterType == false) {
                  return false;
               }
            }
         }
         return true;
      }

      /**
       * Converts from {@link IofilterInfo} to {@link SpbmIoFilterInfo}.
       */
      private SpbmIoFilterInfo[] convertToSpbmIoFilterInfo(
            final IofilterInfo[] iofInfo) {

         final List<SpbmIoFilterInfo> result = new ArrayList<>(iofInfo.length);
         for (final IofilterInfo info : iofInfo) {
            result.add(new SpbmIoFilterInfoImpl(info.vibId, info.filterType));
         }

         return result.toArray(new SpbmIoFilterInfo[result.size()]);
      }

      /**
       * Sets the IOFilter rules on VC.
       */
      private void updateVC(final String profileId,
                            final SpbmIoFilterInfo[] info) {
         // One attempt of the VC update; the VpxdException is logged and rethrown so the retrier
         // sees the failure.
         final Callable<Void> task = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
               try {
                  final VpxdServiceContentHelper serviceContentHelper =
                        adminConnVpxdClientManager.getServiceContentHelper();
                  final IoFilterManager iofilterManager =
                        serviceContentHelper.getIoFilterManager();
                  iofilterManager.updateIoFilterPolicy(profileId, info);
               } catch (final VpxdException e) {
                  _log.warn("Exception when trying to update VC for profile: " +
                        profileId, e);
                  throw e;
               }

               return null;
            }
         };

         try {
            // With the defaults, up to three calls with three second pauses; if all fail, the
            // error is logged and swallowed.
            TaskDecoratorUtil.wrapRetrier(task, maxAttempts,
                  new Delay(Duration.ofSeconds(sleepIntervalSecs))).call();
         } catch (Exception e) {
            _log.error("Failed updating VC with IOFilter changes in policy: " + profileId);
         }
      }

      @Override
      public Void call() throws Exception {
         // if no spbm IOFilter info was provided compute fresh
         final SpbmIoFilterInfo[] ioFilterInfos = spbmIoFilterInfos == null
               ? getIoFilterInfo() : spbmIoFilterInfos;

         // Null means the diff found no IOFilter change, so VC is not contacted.
         if (ioFilterInfos == null) {
            // skip this policy
            return null;
         }

         final StringBuilder infoStr = new StringBuilder();
         for (final SpbmIoFilterInfo i : ioFilterInfos) {
            infoStr.append("(").append(i.getId()).append(", ").append(i.getType())
                   .append(") ");
         }
         _log.info("Notifying VC for profile change in " + profileId.getUniqueId() +
               " with IOFilter rules: " + infoStr);
         updateVC(profileId.getUniqueId(), ioFilterInfos);

         return null;
      }

      private SpbmIoFilterInfo[] getIoFilterInfo() throws Exception {
         final IofilterInfo[] iofInfoOrig = PBMUtils.extractIOFilterCapabilities(origConstraints,
               profileProcessor);
         final IofilterInfo[] iofInfoUpdated = PBMUtils.extractIOFilterCapabilities(updatedConstraints,
               profileProcessor);

         if (isSameIOFilterInfo(iofInfoOrig, iofInfoUpdated)) {
            if (_log.isDebugEnabled()) {
               _log.debug("No IOFilter info changes to notify VC in this profile: " +
                     profileId.getUniqueId());
            }
            // Null here tells call() to skip notifying VC.
            return null;
         }

         // Sends the full updated filter list, not only the entries that differ.
         return convertToSpbmIoFilterInfo(iofInfoUpdated);
      }
   }
}
