/*
 * Stand-in for the vAPI tagging client: works against the tagging data of the VC stand-in
 * inventory (VcTagging: "category.<id>.name", "tag.<id>.name/category", "<type>.<moId>.tags").
 * An object id is "<moId>" or "<moId>:<VC guid>"; the id of another VC has no tags.
 */
package com.vmware.vim.storage.common.serviceclient.tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.vmware.cis.tagging.BatchTypes;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.storage.common.vc.VcStandInClient;
import com.vmware.vim.storage.common.vc.VcTagging;

public class TagClientManager extends VcStandInClient {

   /** Every category. */
   public List<CategoryModel> getAllCategoriesBatch() {
      connection();
      List<CategoryModel> categories = new ArrayList<>();
      VcTagging.get().getCategoryNames().forEach((id, name) -> {
         CategoryModel category = new CategoryModel();
         category.setId(id);
         category.setName(name);
         categories.add(category);
      });
      return categories;
   }

   /** The ids of the tags attached to each object, for the objects that have tags. */
   public List<BatchTypes.ObjectToTags> listAttachedTagsOnObjects(List<DynamicID> objectIds) {
      connection();
      VcTagging tagging = VcTagging.get();
      List<BatchTypes.ObjectToTags> result = new ArrayList<>();
      for (DynamicID objectId : objectIds) {
         String[] idAndGuid = objectId.getId().split(":", 2);
         if (idAndGuid.length == 2 && !idAndGuid[1].equals(tagging.getVc().getVcGuid())) {
            continue;
         }
         List<String> tagIds =
               tagging.getAttachedTagIds(VcTagging.inventoryType(objectId.getType()), idAndGuid[0]);
         if (!tagIds.isEmpty()) {
            BatchTypes.ObjectToTags objectToTags = new BatchTypes.ObjectToTags();
            objectToTags.setObjectId(objectId);
            objectToTags.setTagIds(new ArrayList<>(tagIds));
            result.add(objectToTags);
         }
      }
      return result;
   }

   /** The tags of the ids; unknown ids are left out. */
   public List<TagModel> getTags(List<String> tagIds) {
      connection();
      List<TagModel> tags = new ArrayList<>();
      for (String tagId : tagIds) {
         Map<String, String> attributes = VcTagging.get().getTag(tagId);
         if (attributes != null) {
            TagModel tag = new TagModel();
            tag.setId(tagId);
            tag.setName(attributes.get("name"));
            tag.setCategoryId(attributes.get("category"));
            tags.add(tag);
         }
      }
      return tags;
   }
}
