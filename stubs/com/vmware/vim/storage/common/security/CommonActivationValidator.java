/*
 * Stand-in for the storage-common activation validator of a service's VMOMI calls. A call of a
 * method of the unchecked set, or a login by token ("...LoginByToken"), always runs. Any other
 * call needs a logged-in session (NotAuthenticated otherwise) whose user holds the base privilege
 * on the VC root, passes the pre-validation handlers, and needs the privileges of each
 * getPrivilegeChecksOnEntities check on each of its objects (NoPermission otherwise). Privileges
 * are read by the PermissionValidator from the VC stand-in, so the VC clients given are not
 * needed.
 */
package com.vmware.vim.storage.common.security;

import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotAuthenticated;
import com.vmware.vim.storage.common.security.privilege.EntitiesPrivilegeCheck;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManagerFactory;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class CommonActivationValidator implements ActivationValidator {
   private static final String LOGIN_BY_TOKEN = "LoginByToken";

   private final String _basePrivilege;
   private final Set<PreValidationHandler> _preValidationHandlers;
   private final PermissionValidator _permissionValidator;
   private final Set<String> _uncheckedMethods;

   protected CommonActivationValidator(String basePrivilege,
         VpxdClientManager adminConnVpxdClientManager,
         VpxdClientManagerFactory vpxdClientManagerFactory,
         Set<PreValidationHandler> preValidationHandlers, PermissionValidator permissionValidator,
         Set<String> uncheckedMethods) {
      _basePrivilege = basePrivilege;
      _preValidationHandlers = preValidationHandlers;
      _permissionValidator = permissionValidator;
      _uncheckedMethods = uncheckedMethods;
   }

   @Override
   public void validate(Activation activation) {
      String method = activation.getMethod().getWsdlName();
      if (_uncheckedMethods.contains(method) || method.endsWith(LOGIN_BY_TOKEN)) {
         return;
      }
      String user = activation.getSession() == null ? null
            : activation.getSession().getUserName();
      if (user == null) {
         throw new NotAuthenticated("The session is not logged in: " + method);
      }
      check(user, null, _basePrivilege);
      for (PreValidationHandler handler : _preValidationHandlers) {
         handler.preValidate(activation);
      }
      for (EntitiesPrivilegeCheck check : getPrivilegeChecksOnEntities(activation)) {
         for (ManagedObjectReference entity : check.getEntities()) {
            for (String privilege : check.getPrivileges()) {
               check(user, entity, privilege);
            }
         }
      }
   }

   /** The privileges the call needs on VC objects; none by default. */
   protected List<EntitiesPrivilegeCheck> getPrivilegeChecksOnEntities(Activation activation) {
      return Collections.emptyList();
   }

   private void check(String user, ManagedObjectReference entity, String privilege) {
      if (!_permissionValidator.hasPrivilege(user, entity, privilege)) {
         throw new NoPermission(entity, privilege);
      }
   }
}
