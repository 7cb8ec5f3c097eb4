/* Stand-in for the storage-common loggable contract: a text of the object for a depth and a log level. */
package com.vmware.vim.storage.common.logging;

import org.apache.log4j.Level;

public interface Loggable {
   String toString(int depth, Level level);
}
