/*
 * Stand-in for the vAPI server's AsyncContext: what the vAPI server hands a provider with each
 * call (the user it authenticated and the session id it read from the request, either may be
 * null) and where the provider sets the result of the call.
 */
package com.vmware.vapi.bindings.server;

public class AsyncContext<T> {
   private final String _user;
   private final char[] _sessionId;
   private T _result;

   public AsyncContext(String user, char[] sessionId) {
      _user = user;
      _sessionId = sessionId;
   }

   public String getUser() {
      return _user;
   }

   public char[] getSessionId() {
      return _sessionId;
   }

   public void setResult(T result) {
      _result = result;
   }

   public T getResult() {
      return _result;
   }
}
