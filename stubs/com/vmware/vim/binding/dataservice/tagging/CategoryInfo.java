/* Stand-in for the query service tag category description: name, description, cardinality. */
package com.vmware.vim.binding.dataservice.tagging;

public interface CategoryInfo {
   /** How many tags of the category one object may carry. */
   enum Cardinality {
      single, multiple
   }

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);

   Cardinality getCardinality();

   void setCardinality(Cardinality cardinality);
}
