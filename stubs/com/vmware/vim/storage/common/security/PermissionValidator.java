/*
 * Stand-in for the storage-common permission validator: whether a user holds privileges, read
 * from the VC stand-in: "user.<userName>.privileges=<privilege>,..." holds on the VC root and so
 * on every object, "user.<userName>.privileges.<moId>=<privilege>,..." on that object only (user
 * names without dots).
 */
package com.vmware.vim.storage.common.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PermissionValidator {
   private static final String USER = "user";
   private static final String PRIVILEGES = "privileges";

   /** Whether the user holds the privilege on the object (null: the VC root). */
   public boolean hasPrivilege(String userName, ManagedObjectReference entity, String privilege) {
      Map<String, String> attributes = VcStandIn.get().getObject(USER, userName);
      if (attributes == null) {
         return false;
      }
      Set<String> held = new HashSet<>(split(attributes.get(PRIVILEGES)));
      if (entity != null) {
         held.addAll(split(attributes.get(PRIVILEGES + "." + entity.getValue())));
      }
      return held.contains(privilege);
   }

   private static Set<String> split(String privileges) {
      return privileges == null ? Set.of() : new HashSet<>(Arrays.asList(privileges.split("\\s*,\\s*")));
   }
}
