/* Stand-in for the vim task info data object (a posted event may name the task it belongs to). */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class TaskInfo extends DataObject {
   private static final long serialVersionUID = 1L;
}
