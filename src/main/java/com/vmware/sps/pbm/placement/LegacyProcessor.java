/*
 * Filters a matching request by its legacy "SystemLabel" capabilities and removes those
 * capabilities from the request. process reads the request's subprofiles and runs
 * processCapabilityConstraints over them; that method calls processSubProfile for each subprofile,
 * which calls processSystemLabel and then matchSystemLabel for each "SystemLabel" capability.
 * Datastores carrying the label are collected by hub id, and every other hub gets a
 * PropertyMismatchFault on its CompatibilityResult. A subprofile with other capabilities left
 * keeps them and receives the matched hubs as candidates; one with no capabilities left adds its
 * hubs straight to the context's matching hubs. The VcQuery and PersistenceManager setters must be
 * called before process, because the label lookup uses both without checking them.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class LegacyProcessor implements PlacementProcessor {

   private static Logger _logger = SPSLoggerFactory.getLogger(LegacyProcessor.class);

   private VcQuery _vcQuery;
   private PersistenceManager _persistenceManager;

   /**
    * Keeps no state of its own; _vcQuery and _persistenceManager stay null until their setters are
    * called.
    */
   public LegacyProcessor() {
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   @Override
   public void process(MatchingContext context) {
      _logger.debug("LegacyProcessor processing matching request...");

      // This is the context's own array, so the mismatch faults appended later in
      // processSystemLabel change the results the context holds.
      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();

      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      // Both early returns leave the context's matching hubs and subprofiles untouched.
      if (constraints == null) {
         _logger.warn("No constraints specified.");
         return;
      }

      SubProfile[] subProfiles = constraints.getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0) {
         _logger.warn("No subprofile to process.");
         return;
      }

      // remove unsatisfiable profiles
      List<SubProfile> filteredSubProfiles = new ArrayList<SubProfile>();

      // Process capability constraints
      HashMap<String, PlacementHub> matchingHubs = processCapabilityConstraints(
            constraints, hubsToSearch, filteredSubProfiles);
      _logger.debug("LegacyProcessor matching found {} matching hubs",
            matchingHubs.size());

      // Hubs are merged into the context's map by hub id, so a hub already present is overwritten
      // rather than duplicated.
      context.addMatchingHubs(matchingHubs);

      // Removed unsatisfiable profiles
      SubProfile[] newSubProfile = filteredSubProfiles
            .toArray(new SubProfile[filteredSubProfiles.size()]);
      // Replaces the subprofile array inside the context's constraints object. Anything that reads
      // it afterwards sees the non-legacy subprofiles and the legacy ones that now carry
      // candidates, but not the dropped or emptied ones.
      constraints.setSubProfiles(newSubProfile);
   }

   private HashMap<String, PlacementHub> processCapabilityConstraints(
         CapabilityConstraints constraints,
         CompatibilityResult[] hubsToSearch,
         List<SubProfile> filteredSubProfiles) {
      _logger.debug("processCapabilityConstraints processing... ");

      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();

      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(constraints);

      if (subProfiles != null && subProfiles.length > 0) {
         for (SubProfile subProfile: subProfiles) {
            // Starts as a fresh map for each subprofile, so one subprofile's selection never leaks
            // into the next.
            HashMap<String, PlacementHub> subProfileSel = new HashMap<String, PlacementHub>();

            // process subprofiles
            boolean isLegacy = processSubProfile(hubsToSearch, subProfile, subProfileSel);

            // processSubProfile also returns false for a subprofile with no capabilities, so such
            // a subprofile is kept unchanged.
            if (!isLegacy) {
               // skip non legacy sub profile
               filteredSubProfiles.add(subProfile);
            } else if (subProfileSel.size() == 0) {
               // skip if it is unsatisfiable
               _logger.debug("Remove unsatisfiable legacy subprofile: {}",
                     subProfile.getName());
            } else {
               // add to filteredSubProfile, skip empty subprofile
               if (subProfile instanceof SubProfileWithCandidates) {
                  // check if there are previous candidate hubs to handle repeated
                  // processing
                  PlacementHub[] oldCandidateHubs = ((SubProfileWithCandidates) subProfile)
                        .getCandidateHubs();
                  subProfileSel = PBMUtil.combineSelection(false, subProfileSel,
                        oldCandidateHubs);
               }

               // processSubProfile has already stripped the SystemLabel capabilities, so this
               // length counts only the non-legacy ones left. For example, a subprofile with one
               // SystemLabel and one other capability keeps one capability and gets candidates. A
               // subprofile with only a SystemLabel drops to zero, and its hubs flow into result
               // instead.
               if (subProfile.getCapability().length > 0) {
                  // generate subprofile with candidate hubs
                  subProfile = PBMUtil.addCandidatesToSubProfile(subProfileSel,
                        subProfile);
                  filteredSubProfiles.add(subProfile);
               } else {
                  // empty subprofile, just combine selection results
                  result = PBMUtil.combineSelection(true, result, subProfileSel);
               }
            }
         }
      }

      _logger.debug("processCapabilityConstraints found {} datastores", result.size());

      return result;
   }

   private boolean processSubProfile(CompatibilityResult[] hubsToSearch,
         SubProfile subProfile, HashMap<String, PlacementHub> result) {
      // The caller owns result; this method only adds the selected hubs to it and never clears it.
      assert result != null;
      /**
       * result is to collect the selected hubs for this subprofile
       */
      _logger.debug("Processing subprofiles: {}", subProfile.getName());

      CapabilityInstance[] capInstances = subProfile.getCapability();
      if (capInstances == null || capInstances.length == 0) {
         _logger.warn("SubProfile {} has no capbility instance to process.",
               subProfile.getName());
         return false;
      }

      HashMap<String, PlacementHub> matchingHubs = null;
      boolean isLegacy = false;

      List<CapabilityInstance> filteredCapInstances = new ArrayList<CapabilityInstance>();
      for (CapabilityInstance capInstance : capInstances) {
         // The match is on the exact capability id string, so any other id is passed through as a
         // non-legacy capability.
         if (capInstance.getId().getId().equals("SystemLabel")) {

            // legacy capTag found!
            isLegacy = true;

            HashMap<String, PlacementHub> capSel = processSystemLabel(
                  hubsToSearch, capInstance);
            matchingHubs = PBMUtil.combineSelection(false, matchingHubs, capSel);
            // After this break the remaining capability instances are never added to
            // filteredCapInstances. The subprofile is still dropped by the caller, though, because
            // its selection is empty and isLegacy is true.
            if (matchingHubs.size() == 0) {
               // if one matching capability filters out all hubs, the subprofile cannot be satisfied
               break;
            }
         } else {
            // ignore(bypass) non-legacy capInstance
            filteredCapInstances.add(capInstance);
         }
      }

      _logger.debug("processSubProfile found {} datastores", result.size());

      // remove all legacy capability from subprofile
      subProfile.setCapability(filteredCapInstances
            .toArray(new CapabilityInstance[filteredCapInstances.size()]));

      // matchingHubs stays null when the subprofile has no SystemLabel capability, and then result
      // stays empty.
      if (matchingHubs != null) {
         result.putAll(matchingHubs);
      }

      return isLegacy;
   }

   private void matchSystemLabel(CompatibilityResult[] hubsToSearch,
         HashMap<String, PlacementHub> result, String systemLabel) {

      PlacementHub hub;

      // Each hub is checked on its own, and a failure on one hub does not stop the others.
      for (CompatibilityResult cr : hubsToSearch) {
         hub = cr.getHub();

         // skip VSAN & VVOL DS
         String datastoreType = _vcQuery.getDatastoreType(hub.getHubId());
         // VSAN and VVOL datastores are never added here, so processSystemLabel gives each of them
         // a mismatch fault for every system label.
         if (datastoreType != null
               && (DatastoreType.VSAN.getValue().equals(datastoreType) || DatastoreType.VVOL
               .getValue().equals(datastoreType))) {
            continue;
         }

         ManagedObjectReference datastoreMoref = new ManagedObjectReference(
               hub.getHubType(), hub.getHubId());

         try {
            // Checks every label the datastore carries. A hub matched by more than one label is
            // put again under the same hub id, which leaves one entry.
            List<String> labels = PBMUtil.getSystemLabels(datastoreMoref, _vcQuery, _persistenceManager);

            for (String label : labels) {
               if (systemLabel.equals(label)) {
                  result.put(hub.getHubId(), hub);
               }
            }

         } catch (Exception e) {

            /*
             * An exception thrown during matching is treated as filtering out
             * that hub.
             */
            _logger.error("Exception occurred while processing for hub: "
                  + hub.getHubId(), e);
         }
      }
   }

   private HashMap<String, PlacementHub> processSystemLabel(
         CompatibilityResult[] hubsToSearch, CapabilityInstance capInstance) {

      _logger.debug("Processing legacy system label {}", capInstance);
      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();

      ConstraintInstance[] constraintInstanceList = capInstance.getConstraint();
      // Exactly one constraint is required. Otherwise the empty map is returned and no mismatch
      // faults are added to any hub.
      if (constraintInstanceList == null || constraintInstanceList.length != 1) {
         _logger.warn(
               "System label: Expecting only one (but found {}) constraints. CapabilityInstance : {}",
               constraintInstanceList == null ? 0 : constraintInstanceList.length,
               capInstance);

         return result;
      }

      PropertyInstance[] propInstanceList = constraintInstanceList[0]
            .getPropertyInstance();

      if (propInstanceList == null || propInstanceList.length != 1) {
         _logger.warn(
               "System label: Expecting only one (but found {}) properties. CapabilityInstance : {} ",
               propInstanceList == null ? 0 : propInstanceList.length, capInstance);

         return result;
      }

      PropertyInstance propInstance = propInstanceList[0];
      // The property value must be a String; any other type throws ClassCastException here.
      String systemLabel = (String) propInstance.getValue();

      matchSystemLabel(hubsToSearch, result, systemLabel);

      _logger.debug("processSystemLabel found {} datastores", result.size());

      // Add a mismatch fault for every hub that does not carry the system label
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         // A hub is missing from result when it lacked the label, was a VSAN or VVOL datastore, or
         // its label lookup threw. Each of these cases gets the fault.
         if (result.get(compatibilityResult.getHub().getHubId()) == null) {
            PropertyMismatchFault systemLabelMismatchFault = new PropertyMismatchFault(
                  compatibilityResult.getHub(), capInstance.getId(), propInstance);

            String errorMessage = "Datastore does not satisfy compatibility since"
                  + " it does not match the system label "
                  + systemLabel + " in virtual machine profile.";
            systemLabelMismatchFault.setMessage(errorMessage);

            String[] values = { systemLabel };
            PBMUtil.populatePBMFaultMessage(systemLabelMismatchFault,
                  "SystemLabelPropertyMismatchFault.locale", values);
            CompatibilityResultUtil.appendCompatibilityFaults(
                  compatibilityResult, new MethodFault[] { systemLabelMismatchFault },
                  true);

         }
      }

      return result;
   }
}
