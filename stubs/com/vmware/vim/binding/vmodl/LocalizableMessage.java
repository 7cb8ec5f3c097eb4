/* Stand-in for the VMODL localizable message: a message key, its arguments and the plain text. */
package com.vmware.vim.binding.vmodl;

public class LocalizableMessage extends DataObject {
   private static final long serialVersionUID = 1L;

   private final String key;
   private final KeyAnyValue[] arg;
   private final String message;

   public LocalizableMessage(String key, KeyAnyValue[] arg, String message) {
      this.key = key;
      this.arg = arg;
      this.message = message;
   }

   public String getKey() {
      return key;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }

   public String getMessage() {
      return message;
   }
}
