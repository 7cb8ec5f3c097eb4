/*
 * Holds the VVol default profile's id, name and description as string constants; they match the
 * values given to the VVOL entry of DefaultProfileEnums.
 */
package com.vmware.pbm.constants;

/**
 * Constants for the default VVol profile.
 */
@Deprecated
public class DefaultProfileConstants {

   public static final String VVOL_DEFAULT_PROFILE_ID = "f4e5bade-15a2-4805-bf8e-52318c4ce443";

   public static final String VVOL_DEFAULT_PROFILE_NAME = "VVol No Requirements Policy";

   public static final String VVOL_DEFAULT_PROFILE_DESCRIPTION = "Allow the datastore to determine the best placement" +
         " strategy for storage objects";

}
