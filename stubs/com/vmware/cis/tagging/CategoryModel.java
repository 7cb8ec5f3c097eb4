/* Stand-in for the vAPI tagging category model: id and name. */
package com.vmware.cis.tagging;

public class CategoryModel {
   private String id;
   private String name;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
