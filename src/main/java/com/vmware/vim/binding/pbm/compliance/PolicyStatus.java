package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A rule of a profile in a compliance result: the value the profile expects.
 */
public class PolicyStatus extends DataObject {
   private static final long serialVersionUID = 1L;

   private CapabilityInstance expectedValue;

   /**
    * May be null. The returned object is shared, not copied.
    */
   public CapabilityInstance getExpectedValue() {
      return expectedValue;
   }

   public void setExpectedValue(CapabilityInstance expectedValue) {
      this.expectedValue = expectedValue;
   }
}
