/*
 * Narrows a placement matching request for the DiskProvisioning capability. process reads the sub
 * profiles from the context, looks up the datastore types of the context's hubs, and picks the
 * first sub profile that holds a DiskProvisioning capability. That sub profile loses its
 * DiskProvisioning capabilities and gains the VMFS, NFS and NFS41 hubs as candidates. If no
 * capabilities remain, the constraints are emptied and the candidates are added to the context as
 * matching hubs; otherwise the constraints are replaced by the reduced sub profile alone.
 */
package com.vmware.sps.pbm.placement;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.storage.common.util.CollectionUtilities;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Processor for DiskProvisioning capability.
 *
 * Finds the sub profile with DiskProvisioning capabilities, removes those capabilities
 * and restricts the sub profile to VMFS, NFS and NFS41 datastores as candidate hubs.
 */
public class DiskProvisioningProcessor implements PlacementProcessor {

    private static final Logger log = SPSLoggerFactory.getLogger(DiskProvisioningProcessor .class);
    private final VcQuery vcQuery;

    public DiskProvisioningProcessor(VcQuery vcQuery) {
        this.vcQuery = vcQuery;
    }

    @Override
    public void process(MatchingContext context) {
        Assertions.checkNotNull(context, "MatchingContext");
        log.debug("DiskProvisioning processor: {}  matching request...");

        SubProfileCapabilityConstraints constraints = context
                .getCapabilityConstraints();
        if (constraints == null) {
            log.warn("No constraints specified.");
            return;
        }
        SubProfile[] subProfiles = constraints.getSubProfiles();
        if (ArrayUtils.isEmpty(subProfiles)) {
            log.warn("No sub profiles specified.");
            return;
        }

        // Each compatibility result contributes its hub, in order, to the list used for the
        // datastore type lookup.
        CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();

        List<PlacementHub> hubs = getHubsFromCompatibilityResult(hubsToSearch);
        Map<String, String> dsMap = vcQuery.getDatastoreTypeMap(hubs);
        // An empty type map leaves the context untouched, so later processing still sees the
        // original sub profiles.
        if (dsMap.isEmpty()) {
            log.warn("Empty datasource type map encountered!(possibly some VC query error..returning");
            return;
        }

        // if no DiskProvisioning sub profile is found, bail out and
        // leave the subProfiles unmodified in the context.
        SubProfile inSubProfile = getDiskProvisioningSubProfile(subProfiles);
        if (inSubProfile == null) {
            log.debug("No DiskProvisioning sub profile.");
            return;
        }

        // A null result means none of the hubs is VMFS, NFS or NFS41; the sub profile has not been
        // modified in that case, so the context stays as it was.
        SubProfile outSubProfile = processSubProfile(dsMap, hubs, inSubProfile);
        if (outSubProfile != null) {
            if (profileHasNoCapabilitiesLeft(outSubProfile)) {
                // No capabilities left to match; the candidate hubs are known,
                // so clear the sub profiles to terminate early.
                log.debug("No capabilities left; so setting empty subprofiles array; must terminate!");
                // An empty sub profile array tells later matching that there is nothing left to
                // check.
                constraints.setSubProfiles(new SubProfile[] {});
                // Candidates are copied into the context only when the reduced profile actually
                // carries them as a SubProfileWithCandidates.
                if (outSubProfile instanceof SubProfileCapabilityConstraints.SubProfileWithCandidates) {
                    // Add candidate hub list to the context.
                    SubProfileWithCandidates candidateProfile = (SubProfileWithCandidates) outSubProfile;
                    log.debug("Candidate hubs obtained:{}", candidateProfile.getCandidateHubs().length);
                    // The hubs are keyed by hub id when they are added to the context.
                    context.addMatchingHubs(getCandidateHubMap(candidateProfile));
                }
            } else {
                // some capabilities other than DiskProvisioning are left; keep the reduced sub profile.
                log.debug("Capabilities are left;Set the reduced sub-profile to context,clear hub map");
                // Only the reduced sub profile is kept, so any other sub profiles in the
                // constraints are no longer present after this call.
                constraints.setSubProfiles(new SubProfile[] {outSubProfile});
            }
        }
    }

    /**
     * ImmutableMap.Builder rejects duplicate keys when build runs, so two candidate hubs with the
     * same hub id make this throw IllegalArgumentException.
     */
    private Map<String, PlacementHub> getCandidateHubMap(SubProfileWithCandidates candidateProfile) {
        ImmutableMap.Builder<String, PlacementHub> builder = ImmutableMap.builder();
        for (PlacementHub hub : candidateProfile.getCandidateHubs()) {
            builder.put(hub.getHubId(), hub);
        }
        return builder.build();
    }

    /**
     * Changes the given sub profile in place when matching hubs exist, and returns null without
     * changing it otherwise.
     */
    private SubProfile processSubProfile(Map<String, String> dsTypeMap, List<PlacementHub> hubs, SubProfile subProfile) {
        log.debug("Processing subprofile: {}", subProfile.getName());

        CapabilityInstance[] capabilitiesArray = subProfile.getCapability();
        Map<String, PlacementHub> matchingHubs = getMatchingHubsMap(dsTypeMap, hubs);
        log.debug("DiskProvisioning matchingHubs:{}", matchingHubs);
        SubProfile reducedSubProfile = null;

        if (!matchingHubs.isEmpty()) {
            // keep only the capabilities outside the DiskProvisioning namespace.
            CapabilityInstance[] nonDiskProvisioningCapabilities = Iterables.toArray(
                    Namespace.NS_DISKPROVISIONING.notFilterCapabilities(capabilitiesArray),
                    CapabilityInstance.class);

            // The same object sits in the constraints' sub profile array, so that array entry
            // loses its DiskProvisioning capabilities too.
            subProfile.setCapability(nonDiskProvisioningCapabilities);

            // attach the matching hubs as candidates to the reduced sub profile.
            reducedSubProfile = PBMUtil.addCandidatesToSubProfile(matchingHubs, subProfile);
            log.debug("processSubProfile found {} datastores", matchingHubs.size());
        }
        return reducedSubProfile;
    }

    private List<PlacementHub> getHubsFromCompatibilityResult(CompatibilityResult[] hubsToSearch) {
        List<PlacementHub> hubs = CollectionUtilities.newTargetTypeList(hubsToSearch);
        for (CompatibilityResult hub : hubsToSearch) {
            hubs.add(hub.getHub());
        }
        return hubs;
    }

    // true if the sub profile has no capabilities left.
    private boolean profileHasNoCapabilitiesLeft(SubProfile subProfile) {
        // True for both a null and a zero-length capability array.
        return ArrayUtils.isEmpty(subProfile.getCapability());
    }

    private SubProfile getDiskProvisioningSubProfile(SubProfile[] subProfiles) {
        for (SubProfile subProfile : subProfiles) {
            CapabilityInstance[] capabilityInstances = subProfile.getCapability();
            // Only the first sub profile with a DiskProvisioning capability is returned; any later
            // ones are ignored.
            if (!ArrayUtils.isEmpty(capabilityInstances) && Namespace.NS_DISKPROVISIONING.any(capabilityInstances)) {
                log.debug("Found DiskProvisioning sub profile with name:{}", subProfile.getName());
                return subProfile;
            }
        }
        return null;
    }

    private Map<String, PlacementHub> getMatchingHubsMap(Map<String, String> dsTypeMap, List<PlacementHub> hubs) {
        // The three type maps are merged into one map; a key present in more than one of them
        // keeps the value from the last map added, NFS41 over NFS over VMFS.
        Map<String, PlacementHub> matchingHubs =
                new HashMap<String, PlacementHub>(DatastoreType.VMFS.getHubMap(hubs, dsTypeMap));
        matchingHubs.putAll(DatastoreType.NFS.getHubMap(hubs, dsTypeMap));
        matchingHubs.putAll(DatastoreType.NFS41.getHubMap(hubs, dsTypeMap));
        return matchingHubs;
    }

}
