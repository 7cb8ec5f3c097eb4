/* Stand-in for the vim extended event data object implementation. */
package com.vmware.vim.binding.impl.vim.event;

import com.vmware.vim.binding.vim.event.EventEx;

public class EventExImpl extends EventEx {
   private static final long serialVersionUID = 1L;
}
