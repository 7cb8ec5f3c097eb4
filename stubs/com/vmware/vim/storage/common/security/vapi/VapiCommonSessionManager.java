/*
 * Stand-in for the storage-common vAPI session manager. login opens a session for the user the
 * vAPI server authenticated and returns its new id; logout closes the caller's session; the
 * privilege check holds when the caller's session is open and its user holds every privilege on
 * the VC root. Privileges are read from the VC stand-in: "user.<userName>.privileges=<comma list>"
 * (user names without dots).
 */
package com.vmware.vim.storage.common.security.vapi;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vim.storage.common.vc.VcStandIn;

public class VapiCommonSessionManager {
   private static final String USER = "user";
   private static final String PRIVILEGES = "privileges";

   /** session id -> user */
   private final Map<String, String> _sessions = new ConcurrentHashMap<>();

   public void login(AsyncContext<char[]> asyncContext) {
      String sessionId = UUID.randomUUID().toString();
      _sessions.put(sessionId, asyncContext.getUser());
      asyncContext.setResult(sessionId.toCharArray());
   }

   public void logout(AsyncContext<Void> asyncContext) {
      if (asyncContext.getSessionId() != null) {
         _sessions.remove(new String(asyncContext.getSessionId()));
      }
      asyncContext.setResult(null);
   }

   public boolean hasPrivilegeOnVcRoot(Set<String> privileges, AsyncContext<?> asyncContext) {
      String user = asyncContext.getSessionId() == null ? null
            : _sessions.get(new String(asyncContext.getSessionId()));
      Map<String, String> attributes = user == null ? null : VcStandIn.get().getObject(USER, user);
      String held = attributes == null ? null : attributes.get(PRIVILEGES);
      return held != null && Arrays.asList(held.split("\\s*,\\s*")).containsAll(privileges);
   }
}
