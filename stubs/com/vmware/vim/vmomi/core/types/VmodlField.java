/* Stand-in for the VMOMI field descriptor: a named, typed slot the unmarshaller reads into. */
package com.vmware.vim.vmomi.core.types;

public interface VmodlField {
   /** How a field holds several values; the stand-in's fields hold one. */
   enum CollectionType {
      NONE
   }

   String getName();

   String getWsdlName();

   VmodlType getType();

   VmodlType getLinkType();

   VmodlVersion getVersion();

   String GetPrivilegeId();

   boolean isOptional();

   boolean isLink();

   boolean isLinkable();

   boolean isVisible(VmodlVersion version);

   boolean isSecret();

   CollectionType getCollectionType();

   VmodlType getManagedObjectType();
}
