/* Stand-in for the vim IO filter manager managed object: the IO filter rules of each policy. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface IoFilterManager extends ManagedObject {
   /** One IO filter rule of a policy: the VIB id and the filter type. */
   class SpbmIoFilterInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private final String id;
      private final String type;

      public SpbmIoFilterInfo(String id, String type) {
         this.id = id;
         this.type = type;
      }

      public String getId() {
         return id;
      }

      public String getType() {
         return type;
      }
   }

   /** Sets the IO filter rules of the policy. */
   void updateIoFilterPolicy(String policyId, SpbmIoFilterInfo[] filterInfo);
}
