package com.vmware.vim.binding.pbm.capability.provider;

/**
 * A data service offered by persistence providers, optionally limited to the persistence schema
 * namespaces it works with.
 */
public class PersistenceBasedDataServiceInfo extends LineOfServiceInfo {
   private static final long serialVersionUID = 1L;

   /**
    * There is no setter. The getter returns the stored array itself, and null means no limit was
    * set.
    */
   private String[] compatiblePersistenceSchemaNamespace;

   public PersistenceBasedDataServiceInfo() {
   }

   public String[] getCompatiblePersistenceSchemaNamespace() {
      return compatiblePersistenceSchemaNamespace;
   }
}
