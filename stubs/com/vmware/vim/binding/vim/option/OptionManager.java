/* Stand-in for the vim OptionManager managed object: the advanced settings of vCenter. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface OptionManager extends ManagedObject {
   /** The option of the name, or the options under it when the name ends with a dot. */
   void queryView(String name, Future<OptionValue[]> result);
}
