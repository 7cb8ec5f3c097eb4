/*
 * Stand-in for the VMOMI binding stream that reads values written when LocalizableMessage had
 * serialVersionUID 1: a class descriptor of a LocalizableMessage class whose stored
 * serialVersionUID differs from the local one is read as the local class.
 */
package com.vmware.vim.binding.impl.vmodl.suid1;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class LocMsgSuid1InputStream extends ObjectInputStream {
   private static final String LOCALIZABLE_MESSAGE = "LocalizableMessage";

   public LocMsgSuid1InputStream(InputStream in) throws IOException {
      super(in);
   }

   @Override
   protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      ObjectStreamClass stored = super.readClassDescriptor();
      if (!stored.getName().endsWith(LOCALIZABLE_MESSAGE)) {
         return stored;
      }
      ObjectStreamClass local = ObjectStreamClass.lookup(
            Class.forName(stored.getName(), false, getClass().getClassLoader()));
      return local != null && local.getSerialVersionUID() != stored.getSerialVersionUID()
            ? local : stored;
   }
}
