/*
 * Stand-in for the VMOMI type descriptor: a binding class and its WSDL name. The bindings carry no
 * version data, so a type records no version of its own and is visible in every version.
 */
package com.vmware.vim.vmomi.core.types;

public final class VmodlType {
   private final Class<?> _typeClass;
   private final String _wsdlName;

   VmodlType(Class<?> typeClass, String wsdlName) {
      _typeClass = typeClass;
      _wsdlName = wsdlName;
   }

   public Class<?> getTypeClass() {
      return _typeClass;
   }

   public String getWsdlName() {
      return _wsdlName;
   }

   /** Null: the type is not tied to a version. */
   public VmodlVersion getVersion() {
      return null;
   }

   /** True for every version; false only for a missing (null) version. */
   public boolean IsVisible(VmodlVersion version) {
      return version != null;
   }
}
