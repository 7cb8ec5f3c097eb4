/* Stand-in for the vAPI tagging batch types: the tags attached to one object. */
package com.vmware.cis.tagging;

import java.util.List;

import com.vmware.vapi.std.DynamicID;

public class BatchTypes {
   public static class ObjectToTags {
      private DynamicID objectId;
      private List<String> tagIds;

      public DynamicID getObjectId() {
         return objectId;
      }

      public void setObjectId(DynamicID objectId) {
         this.objectId = objectId;
      }

      public List<String> getTagIds() {
         return tagIds;
      }

      public void setTagIds(List<String> tagIds) {
         this.tagIds = tagIds;
      }
   }
}
