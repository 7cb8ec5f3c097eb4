package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for compatibility result
 */
public class CompatibilityResultUtil {

   public static final String DS_NOT_DEFAULT = "Datastore is not a default type:%s";

   public static final String COMPAT_FAULT = "CompatibilityCheckFault.summary";

   /**
    * Get fault locale data with provided hub and datastore type and create compatibility result
    */
   public static CompatibilityResult newCompatResultWithFault(
      final PlacementHub hub,
      final DatastoreType dsType)
   {
      // The anonymous subclass's initializer sets the message and the localized message data
      // before the fault is handed on, so the fault is complete when it is appended.
      CompatibilityCheckFault fault =
         new CompatibilityCheckFault(hub) {
            {
               // dsType must be non-null; its name() fills the %s in DS_NOT_DEFAULT.
               setMessage(String.format(DS_NOT_DEFAULT, dsType.name()));
               // Null values are passed, so the localized message for COMPAT_FAULT gets no
               // substitution arguments.
               PBMUtil.populatePBMFaultMessage(this, COMPAT_FAULT, null);
            }
         };
      CompatibilityResult result = newCompatResultWithHub(hub);
      // The fault is added as an error (true), not a warning, so the result reports the hub as
      // incompatible.
      appendCompatibilityFaults(result, new MethodFault[] {fault}, true);
      return result;
   }

   /**
    * Create an empty compatibility result with the specified hub attached.
    */
   public static CompatibilityResult newCompatResultWithHub(final PlacementHub hub) {
      // The result starts with no errors and no warnings; faults are added later through
      // appendCompatibilityFaults.
      CompatibilityResult result = new CompatibilityResult();
      result.setHub(hub);
      return result;
   }

   /**
    * Add faults into compatibilityResult's error or warning based on the boolean flag.
    *
    * @param compatibilityResult: fault combined & appended into this CompatibilityResult
    * @param exceptions: faults
    * @param isError: send true for appending into errors & send false for appending into
    * warnings
    */
   public static void appendCompatibilityFaults(CompatibilityResult compatibilityResult,
         Exception[] exceptions,
         boolean isError)
   {
      // New faults are placed first and existing ones after. For example, with existing errors [A]
      // and new faults [B], the result is [B, A].
      List<MethodFault> totalFaults = new ArrayList<MethodFault>();
      /*
       * convertToFaultType ensures we are appending only MethodFaults even though the parameter
       * type is more generic
       */
      for (Exception ex : exceptions) {
         // Any exception that is not a MethodFault is converted so that the cast below holds for
         // every element.
         if (!(ex instanceof MethodFault)) {
            ex = ExceptionUtil.convertToFaultType(ex, MethodFault.class);
         }
         totalFaults.add((MethodFault) ex);
      }
      // The same local holds the existing faults first and is then reused for the merged array.
      MethodFault[] faults = null;
      if (isError) {
         //Get existing errors.
         faults = (MethodFault[]) compatibilityResult.getError();
      } else {
         //Get existing warnings.
         faults = (MethodFault[]) compatibilityResult.getWarning();
      }
      // A result with no prior errors or warnings returns null here, so there is nothing to keep.
      if (faults != null) {
         //add them to append them.
         totalFaults.addAll(Arrays.asList(faults));
      }

      //create array with faults!
      faults = totalFaults.toArray(new MethodFault[totalFaults.size()]);
      // The merged array replaces the old one. Only the list picked by isError changes; the other
      // is left as it was.
      if (isError) {
         compatibilityResult.setError(faults);
      } else {
         compatibilityResult.setWarning(faults);
      }
   }
}
