/*
 * Stand-in for the storage-common compliance result of a storage provider: a compliance result
 * that also names the storage container holding the entity.
 */
package com.vmware.vim.storage.common.data.policy.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;

public class EntityComplianceResult extends ComplianceResult {
   private static final long serialVersionUID = 1L;

   /** The id of a storage container. */
   public static class ContainerId implements java.io.Serializable {
      private static final long serialVersionUID = 1L;
      private final String id;

      public ContainerId(String id) {
         this.id = id;
      }

      public String getId() {
         return id;
      }
   }

   private ContainerId containerId;

   public ContainerId getContainerId() {
      return containerId;
   }

   public void setContainerId(ContainerId containerId) {
      this.containerId = containerId;
   }
}
