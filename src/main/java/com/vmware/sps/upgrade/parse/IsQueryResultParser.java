/*
 * Reads the SPBM data exported to disk under an import root and returns it as binding objects:
 * VASA providers, storage profiles, per-profile entity associations, rollup compliance results and
 * datastore IDs for compute compliance. initializePaths must run before any getter, because every
 * getter builds its file path from the directory fields it sets. Each getter checks that its file
 * exists and returns null if it does not. Otherwise it opens the file and parses it, passing VASA
 * data to UpgradeDeserializer and the rest to QsUtils. A read failure is logged and rethrown
 * unchanged.
 */
package com.vmware.sps.upgrade.parse;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <code>IsQueryResultParser</code> reads the InfraSvc data exported to disk
 * for the upgrade.
 */
public class IsQueryResultParser {

    private static final Logger log = SPSLoggerFactory
            .getLogger(IsQueryResultParser.class);

    /**
     * Used only by getAllVasaProviders; the other getters parse through QsUtils.
     */
    private UpgradeDeserializer upgradeDeserializer;

    /**
     * The six directory fields stay null until initializePaths runs; concatenating a null field
     * yields a path starting with the text "null".
     */
    private String pbmImportDir;
    private String associationDir;
    private String profileDir;
    private String complianceDir;
    private String dccDir;
    private String vasaImportDir;

    /**
     * Joined with a profile's uniqueId to name that profile's subdirectory under associationDir.
     */
    private static final String PROFILE_PREFIX = "profileId_";

    private static final String ASSOCIATION_FILE =
            "all_associations.xml";

    private static final String PROFILE_FILE = "all_profiles.xml";
    private static final String ROLLUP_COMPLIANCE_FILE =
            "all_rollup_compliance_results.xml";
    private static final String DCC_FILE =
            "all_DatastoreComputeComplianceData.xml";
    private static final String VASAPROVIDERS_FILE =
            "all_VendorProviderInfo.xml";

    public IsQueryResultParser(UpgradeDeserializer deserializer) {
        upgradeDeserializer = deserializer;
    }

    /**
     * Derives every directory from one root; for importDir "/data", profileDir becomes
     * "/data/is/SPBM/PBM/profiles" and vasaImportDir becomes "/data/is/SPBM/VASA".
     */
    public void initializePaths(String importDir) {
        String isSpsExportDir = importDir + "/" + "is/SPBM";
        pbmImportDir = isSpsExportDir + "/PBM";
        associationDir = pbmImportDir + "/" + "associations";
        profileDir = pbmImportDir + "/" + "profiles";
        complianceDir = pbmImportDir + "/" + "RollupComplianceResult";
        dccDir = pbmImportDir + "/" + "DatastoreComputeComplianceData";
        vasaImportDir = isSpsExportDir + "/VASA";
    }

    /**
     * Get all vasa providers from the InfraSvc export location
     * @return A map of VASA provider details keyed by managed object ID, or
     *         null if no data is available.
     * @throws Exception
     */
    public Map<String, VasaProviderInfo> getAllVasaProviders()
            throws Exception {
        // Retrieve all VASA provider info
        File f = new File(vasaImportDir + "/" + VASAPROVIDERS_FILE);

        // A missing file is not an error: callers get null, which differs from an empty map.
        if (!f.exists()) {
            log.info("[getVasaProviders] No VASA provider data available!");
            return null;
        }

        Map<String, VasaProviderInfo> vpInfo = null;
        // try-with-resources closes the stream whether or not deserialization throws.
        try (InputStream inputStream = new FileInputStream(f)) {
            vpInfo = upgradeDeserializer
                    .deserializeVasaProviderInfo(inputStream);
        } catch (Exception e) {
            log.error("[getAllVasaProviders] VASA provider data read operation"
                    + " from disk failed!", e);
            // Rethrowing after logging passes the original exception type and stack to the caller.
            throw e;
        }
        log.info("[getAllVasaProviders] VASA provider data read from disk : {}",
                vpInfo);
        return vpInfo;
    }

    /**
     * This method unmarshals and returns all the storage profiles stored on
     * the disk.
     * @return all storage profiles
     * @throws Exception
     */
    public List<CapabilityBasedProfile> getAllProfiles() throws Exception {

        // Retrieve all profile data into a list of CapabilityBasedProfile
        File f = new File(profileDir + "/" + PROFILE_FILE);

        // As with VASA data, a missing export file yields null rather than an empty list.
        if (!f.exists()) {
            log.info("[getAllProfiles] No storage profile data available!");
            return null;
        }

        List<CapabilityBasedProfile> profileList = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            // The field taken from a new CapabilityBasedProfile tells QsUtils which element type
            // to read from the stream.
            profileList = QsUtils.getPropertiesFromStream(inputStream,
                    QsUtils.getVmodlField(new CapabilityBasedProfile()));
        } catch (Exception e) {
            log.error("[getAllProfiles] Storage profile data read operation"
                    + " from disk failed!", e);
            throw e;
        }
        log.info("[getAllProfiles] Storage profile data read from disk : {}",
                profileList);
        return profileList;
    }

    /**
     * This method unmarshals the ServerObjectRef objects associated with the
     * given profile and returns them as EntityAssociationData.
     * @param profileId Profile ID for which association data is being searched.
     * @return all EntityAssociationData
     * @throws Exception
     */
    public List<EntityAssociationData> getAssociations(ProfileId profileId)
            throws Exception {
        // Created before the existence check, but returned only when the association file exists.
        List<EntityAssociationData> eaDataList = new ArrayList<>();

        // Retrieve entities associated with the profile
        File f = new File(associationDir + "/" + PROFILE_PREFIX
                + profileId.uniqueId + "/" + ASSOCIATION_FILE);

        // Each profile has its own file; for uniqueId "abc" the path is
        // associationDir/profileId_abc/all_associations.xml, so a profile with no exported
        // associations gets null.
        if (!f.exists()) {
            log.info("[getAssociations] No profile association data available"
                    + " for profile {}!",
                    profileId);
            return null;
        }
        List<ServerObjectRef> entities = null;

        try (InputStream inputStream = new FileInputStream(f)) {
            entities = QsUtils.getPropertiesFromStream(inputStream,
                    QsUtils.getVmodlField(new ServerObjectRef()));
        } catch (Exception e) {
            // The profile ID is logged so the failing per-profile file can be identified.
            log.error("[getAssociations] Profile association data read "
                    + "operation from disk failed for profile : {}!",
                    profileId, e);
            throw e;
        }

        // construct EAD data
        for (ServerObjectRef entity : entities) {
            log.info("[getAssociations] Profile : {}, entity : {}", profileId,
                    entity);
            // Every entity read from the file is paired with the requested profileId, and the
            // third argument is always false.
            EntityAssociationData eaData = new EntityAssociationData(entity,
                    profileId, false);
            eaDataList.add(eaData);
        }

        // The returned list has one entry per ServerObjectRef, in file order.
        log.info("[getAssociations] Profile association data for {} read from "
                + "disk : {}", profileId, eaDataList);
        return eaDataList;
    }

    /**
     * This method unmarshals and returns all RollupComplianceResults that are
     * stored on the disk.
     * @return all the rollup compliance results
     * @throws Exception
     */
    public List<RollupComplianceResult> getAllRollupComplianceResults()
            throws Exception {

        // Retrieve all rollup compliance data into a list of
        // RollupComplianceResults
        File f = new File(complianceDir + "/" + ROLLUP_COMPLIANCE_FILE);

        if (!f.exists()) {
            log.info("[getAllRollupComplianceResults] No rollup compliance"
                    + " data available!");
            return null;
        }

        List<RollupComplianceResult> rollupComplianceList = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            // Same parsing path as profiles and associations, with RollupComplianceResult as the
            // element type.
            rollupComplianceList = QsUtils.getPropertiesFromStream(inputStream,
                    QsUtils.getVmodlField(new RollupComplianceResult()));
        } catch (Exception e) {
            log.error("[getAllRollupComplianceResults] Rollup compliance "
                    + "data read operation from disk failed!", e);
            throw e;
        }
        log.info("[getAllRollupComplianceResults] Rollup compliance data read "
                + "from disk : {} ", rollupComplianceList);
        return rollupComplianceList;
    }

    /**
     * Unlike the other getters, reads plain strings rather than binding objects, through
     * QsUtils.getStringFromStream.
     */
    public List<String> getAllDatastoreQsIdsForComputeCompliance()
            throws Exception {
        // Retrieve all datastore IDs for compute compliance
        File f = new File(dccDir + "/" + DCC_FILE);

        if (!f.exists()) {
            log.info("[getAllDatastoreQsIdsForComputeCompliance] No datastore"
                    + " compute compliance data available!");
            return null;
        }

        List<String> datastoreIdList = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            // The stream is passed as is, with no element type.
            datastoreIdList = QsUtils.getStringFromStream(inputStream);
        } catch (Exception e) {
            log.error("[getAllDatastoreQsIdsForComputeCompliance] Datastore "
                    + "compute compliance data read operation from disk failed!",
                    e);
            throw e;
        }
        log.info("[getAllDatastoreQsIdsForComputeCompliance] Datastore compute "
                + "compliance data read from disk: {} ", datastoreIdList);
        return datastoreIdList;
    }
}
