/* Stand-in for the storage-common privilege check: the privileges a call needs on each of some VC objects. */
package com.vmware.vim.storage.common.security.privilege;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Set;

public class EntitiesPrivilegeCheck {
   private final List<ManagedObjectReference> _entities;
   private final Set<String> _privileges;

   public EntitiesPrivilegeCheck(List<ManagedObjectReference> entities, Set<String> privileges) {
      _entities = entities;
      _privileges = privileges;
   }

   public List<ManagedObjectReference> getEntities() {
      return _entities;
   }

   public Set<String> getPrivileges() {
      return _privileges;
   }
}
