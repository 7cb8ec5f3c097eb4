/*
 * Holds the state of one matching request: its datastore hubs wrapped as CompatibilityResult
 * entries, the subprofile constraints, and the hubs the processors found to match, keyed by hub
 * id. The constructor validates the hubs and throws InvalidArgument if there are none or if any
 * hub is not a datastore. Processors read the constraints and results and report matches through
 * addMatchingHubs. updateFaultsForHubs is run last: it uses the collected matches and the VASA
 * flag to clear errors on matching hubs and to add a generic CompatibilityCheckFault to
 * non-matching hubs that have no error yet.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.fault.IncompatibleVendorSpecificRuleSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to store information about the matching request.
 *
 */
public class MatchingContext {
   private ProfileManager profileManager;
   private VcQuery _vcQuery;
   private SubProfileCapabilityConstraints _capabilityConstraints;
   private CompatibilityResult[] compatibilityResults;
   /**
    * Package-private and keyed by hub id, so adding a hub id a second time replaces the earlier
    * entry.
    */
   HashMap<String, PlacementHub> _matchingHubs;

   // Set to true if the matching context applies VASA rules to match the hubs
   // and false if its just applies regular matching qualifiers
   private boolean isVasaProcessorUsed;
   private static final Log _logger = LogFactory.getLog(MatchingContext.class);

   public MatchingContext(VcQuery vcQuery, ProfileManager profileManager, PlacementHub[] hubsToSearch,
         SubProfileCapabilityConstraints constraints) {
      this._vcQuery = vcQuery;
      this.profileManager = profileManager;
      this.compatibilityResults = PBMUtil.getCompatibilityResult(hubsToSearch);
      this._capabilityConstraints = constraints;
      // Must run after compatibilityResults is assigned, because validateHubs reads it through
      // getCompatibilityResults; a failed check escapes the constructor as InvalidArgument.
      init();
   }

   private void init() {
      _matchingHubs = new HashMap<String, PlacementHub>();
      validateHubs();
   }

   public SubProfileCapabilityConstraints getCapabilityConstraints() {
      return _capabilityConstraints;
   }

   public void addMatchingHubs(Map<String, PlacementHub> matchingHubs) {
      _matchingHubs.putAll(matchingHubs);
   }

   public PlacementHub[] getMatchingHubs() {
      // The order follows the HashMap's value iteration, not the order of the hubs in the request.
      return _matchingHubs.values().toArray(new PlacementHub[] {});
   }

   /*
    * @return compatibility results array after doing matching for the given hubs
    */
   public CompatibilityResult[] getCompatibilityResults() {
      // Returns the internal array itself, so faults that processors append to its entries show up
      // in this context.
      return compatibilityResults;
   }

   /**
    * Method to set if VASA Processor was used.
    */
   public void setVasaProcessorUsed(boolean isVasaProcessorUsed) {
      this.isVasaProcessorUsed = isVasaProcessorUsed;
   }

   private void validateHubs() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Validating matching request...");
      }

      CompatibilityResult[] hubs = getCompatibilityResults();

      if (hubs == null || hubs.length == 0) {
         _logger.error("No placement hubs specified");
         throw new InvalidArgument("hubs");
      }

      for (CompatibilityResult compatibilityResult : hubs) {
         PlacementHub hub = compatibilityResult.getHub();
         // The first hub whose type is not CommonVpxType.DATASTORE_TYPE stops validation with
         // InvalidArgument, and later hubs are not checked.
         if (!hub.getHubType().equals(CommonVpxType.DATASTORE_TYPE)) {
            _logger.error("Invalid placement hub type: " + hub.getHubType());
            throw new InvalidArgument("hubs");
         }
      }
   }

   /**
    * Updates faults for the given hub depending on behavior of the corresponding
    * matching hub
    */
   public void updateFaultsForHubs() {
      // Walks every hub of the request, matched or not; membership is decided only by hub id in
      // _matchingHubs.
      for (CompatibilityResult hub : compatibilityResults) {
         // Check if the hub is a matching hub
         if (_matchingHubs.get(hub.getHub().getHubId()) != null) {
            // If the hub is object based, check whether it mismatched against
            // some vendor specific rule
            boolean isObjectBasedContainer = isObjectBasedContainer(hub.getHub()
                  .getHubId());
            if (isObjectBasedContainer) {
               // Look for the first CapabilityProfilePropertyMismatchFault
               // among the hub's errors

               boolean isVasaMismatch = false;
               CapabilityProfilePropertyMismatchFault mismatchFault = null;

               // Only the first CapabilityProfilePropertyMismatchFault is used; any later ones are
               // ignored.
               if (hub.getError() != null) {
                  for (Exception fault : hub.getError()) {
                     if (fault instanceof CapabilityProfilePropertyMismatchFault) {
                        isVasaMismatch = true;
                        mismatchFault = (CapabilityProfilePropertyMismatchFault) fault;
                        break;
                     }
                  }
               }

               // isVasaMismatch true implies mismatchFault was assigned, so the dereferences below
               // only run with a non-null fault.
               if (isVasaProcessorUsed && isVasaMismatch) {
                  try {
                     IncompatibleVendorSpecificRuleSet fault =
                           new IncompatibleVendorSpecificRuleSet(hub.getHub(),
                                 mismatchFault.getCapabilityInstanceId(),
                                 mismatchFault.getRequirementPropertyInstance(),
                                 mismatchFault.getResourcePropertyInstance());


                     // localized fault message for IncompatibleVendorSpecificRuleSet
                     ExtendedElementDescription reqPropertySummary =
                           PBMUtil.getPropertySummary(profileManager,
                                 mismatchFault.getCapabilityInstanceId(),
                                 mismatchFault.getRequirementPropertyInstance());
                     // Used only for the capability summary label in the English message, while
                     // the values array passes the raw capability id instead.
                     CapabilityMetadata capabilityMetadata =
                           PBMUtil.getCapabilityMetaData(profileManager,
                                 mismatchFault.getCapabilityInstanceId());
                     // Five substitution values for the locale key, in order: property label,
                     // required value, capability id, property label again, and supported value.
                     String[] values =
                           { reqPropertySummary.getLabel(),
                                 mismatchFault.getRequirementPropertyInstance()
                                       .getValue().toString(),
                                 mismatchFault.getCapabilityInstanceId().getId(),
                                 reqPropertySummary.getLabel(),
                                 mismatchFault.getResourcePropertyInstance()
                                       .getValue().toString() };
                     StringBuffer buff = new StringBuffer();
                     buff.append("Datastore does not satisfy required property \"");
                     buff.append(reqPropertySummary.getLabel());
                     buff.append("\" of value belonging to capability \"");
                     buff.append(capabilityMetadata.getSummary().getLabel());
                     buff.append("\". The supported \"");
                     buff.append(reqPropertySummary.getLabel());
                     buff.append("\" is of value \"");
                     buff.append(mismatchFault.getResourcePropertyInstance()
                           .getValue().toString());
                     buff.append("\".");
                     buff.append("However, the datastore matches other rule set. "
                           + "So, an empty profile blob will be sent during provisioning, if object-based datastore selected.");

                     fault.setMessage(buff.toString());

                     PBMUtil.populatePBMFaultMessage(fault,
                           "IncompatibleVendorSpecificRuleSet.locale", values);

                     CompatibilityResultUtil.appendCompatibilityFaults(hub,
                           new MethodFault[] { fault }, false);
                  } catch (PBMFault e) {
                     // A PBMFault thrown by a lookup above skips this hub's vendor fault; the
                     // hub's errors are still cleared below.
                     _logger.error("[updateFaultsForHubs] exception occured", e);
                  }
               }
            }

            // Runs after any append above, so every matching hub leaves with a null error array,
            // including any fault just appended to it.
            hub.setError(null);
         } else {
            // Only a hub with no errors gets the generic fault, so a hub that already carries a
            // specific fault, such as a system label mismatch, keeps just that fault.
            if (hub.getError() == null || hub.getError().length == 0) {
               // Add a CompatibilityCheckFault if the hub is not a matching hub
               CompatibilityCheckFault fault = new CompatibilityCheckFault(
                     hub.getHub());

               String faultMessage = "Datastore does not match current VM policy.";
               fault.setMessage(faultMessage);

               PBMUtil.populatePBMFaultMessage(fault, "CompatibilityCheckFault.summary",
                     null);

               CompatibilityResultUtil.appendCompatibilityFaults(hub,
                     new MethodFault[] { fault }, true);
            }
         }
      }
   }

   private boolean isObjectBasedContainer(String hubId) {
      // hubId is datastore mor
      String datastoreType = _vcQuery.getDatastoreType(hubId);

      // hubId is looked up as a datastore id; only a VSAN or VVOL type counts as object based, and
      // an unknown (null) type does not.
      if (datastoreType != null
            && (DatastoreType.VSAN.getValue().equals(datastoreType) || DatastoreType.VVOL
                  .getValue().equals(datastoreType))) {
         return true;
      }

      return false;
   }
}
