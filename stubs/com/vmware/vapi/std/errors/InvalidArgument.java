/* Stand-in for the vAPI standard error InvalidArgument: its messages (the data is not kept). */
package com.vmware.vapi.std.errors;

import java.util.List;

import com.vmware.vapi.std.LocalizableMessage;

public class InvalidArgument extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final transient List<LocalizableMessage> _messages;

   public InvalidArgument(List<LocalizableMessage> messages, Object data) {
      super(String.valueOf(messages));
      _messages = messages;
   }

   public List<LocalizableMessage> getMessages() {
      return _messages;
   }
}
