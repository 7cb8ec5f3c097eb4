package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object for support work: tags and categories, KV store, thread and heap dumps,
 * certificate listing and log levels.
 */
public interface PbmDebugManager extends ManagedObject {

   /** The certificate stores whose entries can be listed; the name is the store name. */
   enum KeystoreName {
      SMS, TRUSTED_ROOTS
   }

   /**
    * Every call returns its outcome through the Future passed last, not as a return value.
    */
   void addTag(String tag, String tagCategory, Future<Void> result);

   void addTagCategory(String tagCategory, Future<Void> result);

   void deleteTag(String[] tagName, String tagCategory, Future<Void> result);

   void deleteCategory(String categoryName, Future<Void> result);

   void attachTagToDatastore(String tagName, String tagCategory, String datastoreMoId,
         Future<Void> result);

   void detachTagFromDatastore(String tagName, String tagCategory, String datastoreMoId,
         Future<Void> result);

   void generateKeyValueStoreDump(Future<Void> result);

   void generateSPSThreadDump(Future<String> result);

   void generateHprofDump(Future<Void> result);

   /**
    * Each entry names a store as in KeystoreName.
    */
   void listCertificates(String[] storeNames, Future<String> result);

   /**
    * The sizes are boxed Integers, so a caller may pass null for either.
    */
   void updateLogLevels(LoggingConfiguration[] loggingConfigurations, Integer maxFileSize,
         Integer maxBackupIndex, Future<Void> result);
}
