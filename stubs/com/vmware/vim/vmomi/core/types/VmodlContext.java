/* Stand-in for the VMOMI context: one shared context handing out unmarshallers over the type map. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;

public class VmodlContext {
   private static final VmodlContext CONTEXT = new VmodlContext();

   public static VmodlContext getContext() {
      return CONTEXT;
   }

   /** Unmarshaller for a response at the given version; resultBindingInfo is not used. */
   public Unmarshaller createResponseUnmarshaller(VmodlVersion version, Object resultBindingInfo) {
      return new Unmarshaller(VmodlTypeMap.Factory.getTypeMap(), version);
   }

   /** Unmarshaller for a query service response; reads the same XML form. */
   public Unmarshaller createQSResponseUnmarshaller(VmodlVersion version, Object resultBindingInfo) {
      return new Unmarshaller(VmodlTypeMap.Factory.getTypeMap(), version);
   }
}
