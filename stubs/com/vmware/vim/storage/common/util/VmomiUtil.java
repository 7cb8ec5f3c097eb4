/* Stand-in for the storage-common VMOMI helper: the WSDL name of a binding type. */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public final class VmomiUtil {
   private VmomiUtil() {
   }

   public static String getWsdlName(Class<?> bindingType) {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(bindingType).getWsdlName();
   }
}
