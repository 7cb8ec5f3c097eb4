/*
 * Stand-in for a VMOMI server session: a client connection, logged in as a user or not (the
 * session manager of the service sets the user at login and clears it at logout).
 */
package com.vmware.vim.vmomi.server;

import java.util.UUID;

public class Session {
   private final String _id = UUID.randomUUID().toString();
   private volatile String _userName;

   public String getId() {
      return _id;
   }

   /** The user logged in on the session, or null. */
   public String getUserName() {
      return _userName;
   }

   public void setUserName(String userName) {
      _userName = userName;
   }
}
