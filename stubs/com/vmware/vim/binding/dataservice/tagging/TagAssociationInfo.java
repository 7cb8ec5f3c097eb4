/* Stand-in for the query service tag association change: the object whose tags changed, and when. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DataObject;

import java.net.URI;

public class TagAssociationInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   private final URI objectId;
   private final long generationNumber;

   public TagAssociationInfo(URI objectId, long generationNumber) {
      this.objectId = objectId;
      this.generationNumber = generationNumber;
   }

   public URI getObjectId() {
      return objectId;
   }

   public long getGenerationNumber() {
      return generationNumber;
   }
}
