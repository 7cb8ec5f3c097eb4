package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * The policies requested for an entity (a VM with its disks, a disk, a first class disk) and its
 * parts in one provisioning operation, and the fault met while preparing them.
 */
public class EntityAssociations extends DataObject {
   private static final long serialVersionUID = 1L;

   /** The provisioning operations an entity's associations are prepared for. */
   public enum Operation {
      CREATE,
      CLONE,
      MIGRATE,
      RECONFIGURE
   }

   /**
    * Holds an Operation name as text; nothing checks it against the enum.
    */
   public String operation;
   public ServerObjectRef entity;
   public String entityName;
   /**
    * Fields are public besides their accessors, so the setters are not the only way to change them
    * after construction.
    */
   public PolicyAssociation[] policyAssociations;
   /**
    * A MethodFault, not a plain Exception as in the other results, so only method faults fit here.
    */
   public MethodFault fault;

   public EntityAssociations() {
   }

   public EntityAssociations(String operation, ServerObjectRef entity, String entityName,
         PolicyAssociation[] policyAssociations, MethodFault fault) {
      this.operation = operation;
      this.entity = entity;
      this.entityName = entityName;
      this.policyAssociations = policyAssociations;
      this.fault = fault;
   }

   public String getOperation() {
      return operation;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public String getEntityName() {
      return entityName;
   }

   public PolicyAssociation[] getPolicyAssociations() {
      return policyAssociations;
   }

   public void setPolicyAssociations(PolicyAssociation[] policyAssociations) {
      this.policyAssociations = policyAssociations;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }
}
