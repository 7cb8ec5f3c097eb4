/* Stand-in for the vAPI standard localizable message: message id, default text and arguments. */
package com.vmware.vapi.std;

import java.util.List;

public class LocalizableMessage {
   private final String _id;
   private final String _defaultMessage;
   private final List<String> _args;

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      _id = id;
      _defaultMessage = defaultMessage;
      _args = args;
   }

   public String getDefaultMessage() {
      return _defaultMessage;
   }

   @Override
   public String toString() {
      return _defaultMessage;
   }
}
