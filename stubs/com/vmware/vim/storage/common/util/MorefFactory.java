/* Stand-in for the storage-common managed object reference factory: the reference of a local managed object. */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class MorefFactory {
   /** The reference of type the WSDL name of the managed object type and the value. */
   public ManagedObjectReference create(Class<? extends ManagedObject> type, String value) {
      return new ManagedObjectReference(
            VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName(), value);
   }
}
