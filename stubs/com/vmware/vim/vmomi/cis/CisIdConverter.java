/*
 * Stand-in for the VMOMI-to-cis id converter: the global cis id of a managed object of a VC is
 * "<type>:<moId>:<vcUuid>".
 */
package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class CisIdConverter {
   private CisIdConverter() {
   }

   public static String toGlobalCisId(ManagedObjectReference ref, String vcUuid) {
      return ref.getType() + ":" + ref.getValue() + ":" + vcUuid;
   }
}
