/* Stand-in for the cis session types: the session information read by SessionProvider.get. */
package com.vmware.cis;

public interface SessionTypes {
   class Info {
   }
}
