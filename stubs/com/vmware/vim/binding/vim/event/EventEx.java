/* Stand-in for the vim extended event data object: an event of a type id about an object. */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.Calendar;

/**
 * Extends DataObject in this stub, while the vSphere API EventEx is an Event subtype that also has
 * message and fault properties, which this stub lacks.
 */
public class EventEx extends DataObject {
   private static final long serialVersionUID = 1L;

   private String userName;
   private Calendar createdTime;
   private String eventTypeId;
   private String severity;
   private String objectId;
   private String objectName;
   private TypeName objectType;
   private KeyAnyValue[] arguments;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public Calendar getCreatedTime() {
      return createdTime;
   }

   public void setCreatedTime(Calendar createdTime) {
      this.createdTime = createdTime;
   }

   public String getEventTypeId() {
      return eventTypeId;
   }

   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }

   public String getSeverity() {
      return severity;
   }

   public void setSeverity(String severity) {
      this.severity = severity;
   }

   public String getObjectId() {
      return objectId;
   }

   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }

   public String getObjectName() {
      return objectName;
   }

   public void setObjectName(String objectName) {
      this.objectName = objectName;
   }

   public TypeName getObjectType() {
      return objectType;
   }

   public void setObjectType(TypeName objectType) {
      this.objectType = objectType;
   }

   public KeyAnyValue[] getArguments() {
      return arguments;
   }

   public void setArguments(KeyAnyValue[] arguments) {
      this.arguments = arguments;
   }
}
