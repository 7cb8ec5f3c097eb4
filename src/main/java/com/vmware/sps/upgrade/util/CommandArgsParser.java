package com.vmware.sps.upgrade.util;

import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.fault.UpgradeParametersException;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Parses the upgrade argument used to start the upgrade tool.
 */
public class CommandArgsParser {

   private static final Logger log =
         SPSLoggerFactory.getLogger(CommandArgsParser.class);

   private static final String ARG_PREFIX = "-";
   private static final String PARAMETER_FOUND_MSG =
         "[%s] Parameter %s provided as expected";
   private static final String PARAMETER_NOT_FOUND_MSG =
         "Expected upgrade parameter %s is null";

   // Upgrade parameter names.
   private static final String IMPORT_DIR = "import_dir";
   private static final String SOURCE_VC_VERSION = "source_vc_version";
   private static final String SOURCE_VERSION = "source_version";
   private static final String TARGET_VERSION = "target_version";

   /**
    *
    * Processes the upgrade data migration arguments and returns them as an
    * instance of {@link UpgradeParameters} data structure.
    *
    * The arguments come in (name, value) pairs, for example
    * {"-import_dir", "value_1", "-source_vc_version", "value_2"}. Unknown
    * names are ignored.
    *
    * @param args
    *           - {@code String[]} Arguments passed in by the user during
    *           upgrade.
    *
    * @return {@code UpgradeParameters} The import directory and the source
    *         VC version.
    *
    * @throws UpgradeParametersException
    *            if an expected parameter is missing
    */
   public static UpgradeParameters processUpgradeArguments(String[] args)
         throws UpgradeParametersException {
      log.info("[processUpgradeArguments] Processing the given upgrade parameters");

      UpgradeParameters params = new UpgradeParameters();
      // Pairs are collected into a map first, so a name given twice keeps its last value and the
      // processing order of names is not the order given.
      Map<String, String> paramArgsMap = parseParameters(args);

      for (Map.Entry<String, String> paramEntry : paramArgsMap.entrySet()) {
         String paramName = paramEntry.getKey();
         String paramValue = paramEntry.getValue();

         // Names are matched with their leading dash, so "import_dir" without "-" falls into the
         // default branch and is ignored.
         switch (paramName) {
            case ARG_PREFIX + IMPORT_DIR:
               params.setImportDir(paramValue);

               log.info(String.format(PARAMETER_FOUND_MSG,
                     "processUpgradeArguments", IMPORT_DIR));
               break;
            case ARG_PREFIX + SOURCE_VC_VERSION:
               params.setSourceVcVersion(paramValue);

               log.info("[processArguments] Parameter {} provided as expected",
                     SOURCE_VC_VERSION);
               break;
            default:
               log.warn("[processUpgradeArguments] Ignoring unexpected parameter {}",
                     paramName);
         }
      }

      // Validate that all expected parameters are not null.
      validateParameter(IMPORT_DIR, params.getImportDir());
      // Both values are checked after the loop, so a missing import directory is reported before a
      // missing source VC version.
      validateParameter(SOURCE_VC_VERSION, params.getSourceVcVersion());

      log.info("[processUpgradeArguments] {}", params);
      return params;
   }


   /**
    *
    * Processes the patch upgrade parameters and extracts the source and target
    * versions and returns it as a {@link PatchUpgradeParameters} data object.
    *
    * The upgrade parameters can be supplied in either of the following orders:
    *
    * "-source_version" "source_version_value" "-target_version"
    * "target_version_value" "-target_version" "target_version_value"
    * "-source_version" "source_version_value"
    *
    * @param args
    *           - {@code String[]} Arguments passed in by the user during
    *           upgrade.
    *
    * @return {@code PatchUpgradeParameters} A data object containing the
    *         source and target versions
    *
    * @throws UpgradeParametersException
    *            if an expected parameter is missing
    */
   public static PatchUpgradeParameters processPatchUpgradeArguments(
         String[] args) throws UpgradeParametersException {
      log.info("[processPatchUpgradeArguments] Processing the given upgrade parameters");

      PatchUpgradeParameters params = new PatchUpgradeParameters();
      Map<String, String> paramArgsMap = parseParameters(args);

      for (Map.Entry<String, String> paramEntry : paramArgsMap.entrySet()) {
         String paramName = paramEntry.getKey();
         String paramValue = paramEntry.getValue();

         switch (paramName) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
            // an UpgradeParametersException.
            case ARG_PREFIX + SOURCE_VERSION:
               // Since param value is integer, it has to be converted to
               // a patch version.
               params.setSourceVersion(PatchVersion
                     .getPatchVersion(Integer.parseInt(paramValue)));
               log.info(String.format(PARAMETER_FOUND_MSG,
                     "processPatchUpgradeArguments", SOURCE_VERSION));
               break;
            case ARG_PREFIX + TARGET_VERSION:
               // Since param value is integer, it has to be converted to
               // a patch version.
               params.setTargetVersion(PatchVersion
                     .getPatchVersion(Integer.parseInt(paramValue)));
               log.info(String.format(PARAMETER_FOUND_MSG,
                     "processPatchUpgradeArguments", TARGET_VERSION));
               break;
            default:
               log.warn("[processPatchUpgradeArguments] Unexpected parameter {}",
                     paramName);
         }
      }

      // Validate that all expected parameters are not null.
      validateParameter(SOURCE_VERSION, params.getSourceVersion());
      // Validation runs only after both values are parsed, so a bad number fails before a missing
      // parameter is reported.
      validateParameter(TARGET_VERSION, params.getTargetVersion());

      log.info(
            "[processPatchUpgradeArguments] Source version : {}, Target version : {}",
            params.getSourceVersion(), params.getTargetVersion());

      return params;
   }

   /**
    * Names are read from even positions and values from odd ones; nothing checks that a name
    * starts with the dash.
    */
   private static Map<String, String> parseParameters(String[] args) {

      // All values in the upgrade parameter argument array comes in pairs
      // (name, value).
      Map<String, String> paramArgsMap = new HashMap<String, String>(args.length / 2);

      // A trailing name with no value is dropped, for example {"-a", "1", "-b"} gives only -a=1;
      // an empty array gives an empty map.
      for (int i = 0; i + 1 < args.length; i += 2) {
         paramArgsMap.put(args[i], args[i + 1]);
      }
      return paramArgsMap;
   }

   private static void validateParameter(String paramName, Object paramValue)
         throws UpgradeParametersException {

      // Only null is rejected; an empty string passes as a value.
      if (paramValue == null) {
         String errorMessage =
               String.format(PARAMETER_NOT_FOUND_MSG, paramName);

         log.error(errorMessage);
         throw new UpgradeParametersException(errorMessage);
      }
   }
}
