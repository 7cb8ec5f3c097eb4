/* Stand-in for the query service tag category description data object. */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.vmodl.DataObject;

public class CategoryInfoImpl extends DataObject implements CategoryInfo {
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   private Cardinality cardinality;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public void setDescription(String description) {
      this.description = description;
   }

   @Override
   public Cardinality getCardinality() {
      return cardinality;
   }

   @Override
   public void setCardinality(Cardinality cardinality) {
      this.cardinality = cardinality;
   }
}
