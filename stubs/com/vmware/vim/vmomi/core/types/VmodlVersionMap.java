/* Stand-in for the VMOMI version map: turns API version marker classes into VmodlVersions. */
package com.vmware.vim.vmomi.core.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlVersionMap {
   private final Map<Class<?>, VmodlVersion> _versions = new ConcurrentHashMap<>();

   /**
    * The version a marker class (such as pbm.version.version1) stands for; the same object for
    * the same class.
    */
   public VmodlVersion getVersion(Class<?> marker) {
      if (marker == null) {
         throw new IllegalArgumentException("version marker class is null");
      }
      return _versions.computeIfAbsent(marker, VmodlVersion::new);
   }

   public static class Factory {
      private static final VmodlVersionMap VERSION_MAP = new VmodlVersionMap();

      public static VmodlVersionMap getVmodlVersionMap() {
         return VERSION_MAP;
      }
   }
}
