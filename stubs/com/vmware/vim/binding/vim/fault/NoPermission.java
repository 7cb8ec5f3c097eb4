/* Stand-in for the vim fault of a call whose user lacks a privilege on an object. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * Extends RuntimeFault directly in this stub, whereas the vSphere API NoPermission is a
 * SecurityError.
 */
public class NoPermission extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference object;
   private final String privilegeId;

   public NoPermission(ManagedObjectReference object, String privilegeId) {
      super("Permission to perform this operation was denied: " + privilegeId + " on "
            + (object == null ? "the VC root" : object.getType() + ":" + object.getValue()));
      this.object = object;
      this.privilegeId = privilegeId;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }
}
