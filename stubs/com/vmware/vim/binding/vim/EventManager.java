/* Stand-in for the vim event manager managed object. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface EventManager extends ManagedObject {
   /** Logs the event in VC; taskInfo, when given, names the task the event belongs to. */
   void postEvent(EventEx eventToPost, TaskInfo taskInfo) throws InvalidEvent;
}
