/*
 * Implements the vAPI session service. create and delete hand the async context to the injected
 * session manager's login and logout, which are responsible for completing it; get always throws
 * ServiceUnavailable.
 */
package com.vmware.pbm.dataprovider;

import com.vmware.cis.SessionProvider;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vim.storage.common.security.vapi.VapiCommonSessionManager;

/**
 * vAPI session service implementation.
 */
public class SessionProviderImpl implements SessionProvider {

   private VapiCommonSessionManager sessionManager;

   public SessionProviderImpl(VapiCommonSessionManager sessionManager) {
      this.sessionManager = sessionManager;
   }

   @Override
   public void create(AsyncContext<char[]> asyncContext) {
      /*
       * Delegate to SessionManager
       */
      this.sessionManager.login(asyncContext);
   }

   @Override
   public void delete(AsyncContext<Void> asyncContext) {
      /*
       * Delegate to SessionManager
       */
      this.sessionManager.logout(asyncContext);
   }

   @Override
   public void get(AsyncContext<SessionTypes.Info> asyncContext) {
      // Session info lookup is unsupported; every call fails with ServiceUnavailable and never
      // sets a result.
      throw new ServiceUnavailable();
   }
}
