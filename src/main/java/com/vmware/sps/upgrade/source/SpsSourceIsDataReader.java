/*
 * Supplies upgrade source data (VASA providers, storage profiles, profile associations, rollup
 * compliance results and datastore ids) by handing each read to an IsQueryResultParser. The parser
 * is injected through the setter. initialize then points it at the import directory taken from the
 * upgrade parameters, and both steps must happen before any getter is called. Every getter logs
 * the cause and rethrows it wrapped in SourceDataException, so callers deal with one checked
 * exception type whatever the parser throws.
 */
package com.vmware.sps.upgrade.source;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.parse.IsQueryResultParser;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implementation of Sps source data reader interface that reads the source
 * data through the IS query result parser.
 */
public class SpsSourceIsDataReader implements SpsSourceDataReader {

   private static final Logger log =
         SPSLoggerFactory.getLogger(SpsSourceIsDataReader.class);

   // Parser of the IS query results found in the import directory.
   private IsQueryResultParser isQueryResultParser;

   /**
    * Must be called before initialize. With no parser set, initialize throws NullPointerException,
    * and each getter reports it as a SourceDataException because its catch takes any Exception.
    */
   public void setIsQueryResultParser(IsQueryResultParser isQueryResultParser) {
      this.isQueryResultParser = isQueryResultParser;
   }

   @Override
   public void initialize(UpgradeParameters params) {
      // Only the import directory of the parameters is passed on; no other parameter is read here.
      isQueryResultParser.initializePaths(params.getImportDir());
   }

   @Override
   public Map<String, VasaProviderInfo> getAllVasaProviders()
         throws SourceDataException {
      // Catching Exception wraps runtime exceptions from the parser as well as checked ones.
      try {
         return this.isQueryResultParser.getAllVasaProviders();
      } catch (Exception e) {
         log.error("Failed to retrieve VASA provider data!", e);
         throw new SourceDataException(e);

      }
   }

   @Override
   public List<CapabilityBasedProfile> getAllProfiles() throws SourceDataException {
      try {
         return this.isQueryResultParser.getAllProfiles();
      } catch (Exception e) {
         log.error("Failed to retrieve storage profile data!", e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<EntityAssociationData> getAssociations(ProfileId profileId)
         throws SourceDataException {
      try {
         return this.isQueryResultParser.getAssociations(profileId);
      } catch (Exception e) {
         // The profile id fills the placeholder, and the trailing exception is logged with its
         // stack trace, since SLF4J treats a final Throwable beyond the placeholders as the cause.
         log.error("Failed to retrieve profile association data for {}!",
               profileId, e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<RollupComplianceResult> getAllRollupComplianceResults()
         throws SourceDataException {
      try {
         return this.isQueryResultParser.getAllRollupComplianceResults();
      } catch (Exception e) {
         log.error("Failed to retrieve rollup compliance data!", e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<String> getAllDatastoreIdsForComputeCompliance()
         throws SourceDataException {
      try {
         // The parser method called is getAllDatastoreQsIdsForComputeCompliance, and its list is
         // returned unchanged.
         return this.isQueryResultParser.getAllDatastoreQsIdsForComputeCompliance();
      } catch (Exception e) {
         log.error("Failed to retrieve datastore compute compliance data!",
               e);
         throw new SourceDataException(e);
      }
   }
}
