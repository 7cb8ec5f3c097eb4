/* Stand-in for the vAPI standard dynamic id: the type and id of a VC object. */
package com.vmware.vapi.std;

public class DynamicID {
   private String type;
   private String id;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
