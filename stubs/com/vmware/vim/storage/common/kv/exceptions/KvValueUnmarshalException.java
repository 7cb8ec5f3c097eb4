/* Stand-in for the KV store's unmarshal failure: a stored value could not be deserialized; keeps its raw bytes. */
package com.vmware.vim.storage.common.kv.exceptions;

import java.io.InputStream;

public class KvValueUnmarshalException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final transient InputStream inputStream;

   /**
    * @param inputStream the raw serialized value, so a caller can try another way to read it
    * @param cause the deserialization failure
    */
   public KvValueUnmarshalException(InputStream inputStream, Exception cause) {
      super("Unable to unmarshal KV value: " + cause, cause);
      this.inputStream = inputStream;
   }

   /** The raw serialized value that failed to deserialize. */
   public InputStream getInputStream() {
      return inputStream;
   }
}
