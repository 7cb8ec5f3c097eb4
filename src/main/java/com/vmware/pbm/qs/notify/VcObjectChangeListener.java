package com.vmware.pbm.qs.notify;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Told of VC objects that changed in a way the profile data of their entities must follow.
 */
public interface VcObjectChangeListener {

   /**
    * The VMs were deleted from the VC inventory.
    *
    * @param vms the deleted VMs
    */
   void onVmDelete(List<ManagedObjectReference> vms);
}
