package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Display text of an element: its label, summary and key, and the prefix of its message catalog
 * keys.
 */
public class ExtendedElementDescription extends DataObject {
   private static final long serialVersionUID = 1L;

   private String label;
   private String summary;
   private String key;
   private String messageCatalogKeyPrefix;
   private Object[] messageArg;

   /**
    * Leaves every field null.
    */
   public ExtendedElementDescription() {
   }

   /**
    * The messageArg array is stored as given, not copied, so later changes by the caller show in
    * this description.
    */
   public ExtendedElementDescription(String label, String summary, String key,
         String messageCatalogKeyPrefix, Object[] messageArg) {
      this.label = label;
      this.summary = summary;
      this.key = key;
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      this.messageArg = messageArg;
   }

   public String getLabel() {
      return label;
   }
}
