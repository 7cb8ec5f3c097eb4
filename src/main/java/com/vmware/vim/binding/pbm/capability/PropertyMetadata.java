/*
 * Built through its full constructor. Only id and summary can be read back here; the other fields
 * have no getter in this class.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Description of one property of a capability: its id, label, type, default value and allowed
 * values (a DiscreteSet or Range).
 */
public class PropertyMetadata extends DataObject {
   private static final long serialVersionUID = 1L;

   private String id;
   private ExtendedElementDescription summary;
   private Boolean mandatory;
   private TypeInfo type;
   /**
    * defaultValue and allowedValue are typed Object so they can hold a primitive wrapper or a
    * composite value such as a DiscreteSet or Range. Nothing here checks either value against the
    * TypeInfo in type.
    */
   private Object defaultValue;
   private Object allowedValue;
   private String requirementsTypeHint;

   public PropertyMetadata() {
   }

   public PropertyMetadata(String id, ExtendedElementDescription summary, Boolean mandatory,
         TypeInfo type, Object defaultValue, Object allowedValue, String requirementsTypeHint) {
      this.id = id;
      this.summary = summary;
      this.mandatory = mandatory;
      this.type = type;
      this.defaultValue = defaultValue;
      this.allowedValue = allowedValue;
      this.requirementsTypeHint = requirementsTypeHint;
   }

   public String getId() {
      return id;
   }

   public ExtendedElementDescription getSummary() {
      return summary;
   }
}
