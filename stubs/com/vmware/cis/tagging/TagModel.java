/* Stand-in for the vAPI tagging tag model: id, name and category id. */
package com.vmware.cis.tagging;

public class TagModel {
   private String id;
   private String name;
   private String categoryId;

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

   public String getCategoryId() {
      return categoryId;
   }

   public void setCategoryId(String categoryId) {
      this.categoryId = categoryId;
   }
}
