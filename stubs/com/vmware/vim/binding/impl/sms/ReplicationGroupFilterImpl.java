/* Stand-in for the SMS ReplicationGroupFilter data object implementation. */
package com.vmware.vim.binding.impl.sms;

import com.vmware.vim.binding.sms.ReplicationGroupFilter;

public class ReplicationGroupFilterImpl extends ReplicationGroupFilter {
   private static final long serialVersionUID = 1L;
}
