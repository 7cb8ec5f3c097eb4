package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Base of the faults the storage policy service raises.
 */
public class PBMFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   /**
    * Catching this type covers every fault that extends it.
    */
   public PBMFault() {
   }
}
