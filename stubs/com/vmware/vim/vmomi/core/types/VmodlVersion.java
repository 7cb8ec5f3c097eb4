/* Stand-in for the VMOMI API version handle: one object per version marker class. */
package com.vmware.vim.vmomi.core.types;

public final class VmodlVersion {
   private final Class<?> _marker;

   VmodlVersion(Class<?> marker) {
      _marker = marker;
   }

   @Override
   public String toString() {
      return _marker.getName();
   }
}
