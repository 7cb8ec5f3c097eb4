/*
 * Stand-in for the storage-common feature switches: a feature is on when the system property
 * "feature.<name>" is "true" (e.g. -Dfeature.PMemV2=true); unset or anything else is off. Read on
 * each call.
 */
package com.vmware.vim.storage.common.util;

public final class Features {
   private static final String PROPERTY_PREFIX = "feature.";

   private Features() {
   }

   public static boolean isEnabled(String feature) {
      return Boolean.parseBoolean(System.getProperty(PROPERTY_PREFIX + feature));
   }
}
