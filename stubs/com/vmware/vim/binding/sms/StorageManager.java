/* Stand-in for the SMS StorageManager managed object: the storage view of the providers SMS knows. */
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface StorageManager extends ManagedObject {
}
