/* Stand-in for the cis vAPI session service interface: create, delete and read a session. */
package com.vmware.cis;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface SessionProvider {
   void create(AsyncContext<char[]> asyncContext);

   void delete(AsyncContext<Void> asyncContext);

   void get(AsyncContext<SessionTypes.Info> asyncContext);
}
