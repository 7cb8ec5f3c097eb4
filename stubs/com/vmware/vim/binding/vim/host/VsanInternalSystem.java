/* Stand-in for the vim host VsanInternalSystem managed object: the vSAN objects of a host. */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VsanInternalSystem extends ManagedObject {
   /** Sets the policy (a policy blob) of the vSAN object. */
   void reconfigureDomObject(String uuid, String policy);
}
