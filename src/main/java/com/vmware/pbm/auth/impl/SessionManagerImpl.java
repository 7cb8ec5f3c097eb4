/*
 * Exposes a PBM session manager object that hands login and logout to a shared common session
 * manager, logging each call. Its reference is fixed per instance, and login turns exceptions
 * thrown synchronously into an InvalidLogin failure on the caller's future.
 */
package com.vmware.pbm.auth.impl;

import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.VmodlErrorStrings;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.security.CommonSessionManager;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.slf4j.Logger;

/** PBM implementation of {@link SessionManager}. */
public final class SessionManagerImpl implements SessionManager {
   private static final Logger logger = SPSLoggerFactory.getLogger(SessionManagerImpl.class);

   /**
    * The type comes from the VMODL type map's WSDL name for SessionManager, and the value is the
    * constant SessionManager, so every instance reports an equal reference.
    */
   private final ManagedObjectReference moRef =
         new ManagedObjectReference(
               VmodlTypeMap.Factory.getTypeMap().getVmodlType(SessionManager.class)
                     .getWsdlName(),
               "SessionManager");

   private final CommonSessionManager commonSessionManager;

   public SessionManagerImpl(CommonSessionManager commonSessionManager) {
      this.commonSessionManager = commonSessionManager;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return moRef;
   }

   /**
    * Logs in with the given delegated token; failures are reported on the
    * future as {@link InvalidLogin}.
    */
   public void loginByToken(final String delegatedTokenXml,
                            final Future<Void> future) {
      logger.info("Logging in to PBM...");
      try {
         // Failures the common manager reports on the future pass through unchanged; only
         // exceptions thrown by this call become InvalidLogin.
         commonSessionManager.loginByToken(delegatedTokenXml, future);
      } catch (Exception e) {
         VmodlErrorStrings.setFailed(new InvalidLogin(),
               e, "Login to PBM failed", future);
      }
   }

   /**
    * Logs out through the common session manager.
    */
   public void logout(final Future<Void> future) {
      logger.info("Logout from PBM...");
      // There is no catch here, so exceptions thrown by the common manager reach the caller rather
      // than the future.
      commonSessionManager.logout(future);
   }
}
