/*
 * Wraps the PropertyInstance array of one constraint. The constructor keeps the given array
 * reference and there is no setter, so the contents change only by editing the array that
 * getPropertyInstance returns.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * One set of property values that together satisfy a capability.
 */
public class ConstraintInstance extends DataObject {
   private static final long serialVersionUID = 1L;

   private PropertyInstance[] propertyInstance;

   public ConstraintInstance() {
   }

   public ConstraintInstance(PropertyInstance[] propertyInstance) {
      this.propertyInstance = propertyInstance;
   }

   public PropertyInstance[] getPropertyInstance() {
      return propertyInstance;
   }
}
