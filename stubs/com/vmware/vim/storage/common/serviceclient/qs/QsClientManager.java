/*
 * Stand-in for the inventory query service client: works against the VC stand-in inventory. Its
 * tag manager answers from the tagging data of the VC stand-in (VcTagging: tags, categories,
 * "<type>.<moId>.tags" and their change generations).
 */
package com.vmware.vim.storage.common.serviceclient.qs;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.TagAssociationInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.tagging.TaggingEntry;
import com.vmware.vim.storage.common.vc.VcStandInClient;
import com.vmware.vim.storage.common.vc.VcTagging;

public class QsClientManager extends VcStandInClient {

   /** The tag manager of the query service; the stand-in query service is always reachable. */
   public TagManager getTagManager() throws QsException {
      connection();
      return new StandInTagManager(VcTagging.get());
   }

   private static final class StandInTagManager implements TagManager {
      private final VcTagging _tagging;

      private StandInTagManager(VcTagging tagging) {
         _tagging = tagging;
      }

      @Override
      public TaggingEntry[] queryMapOfAttachedTags(URI[] objectIds, String[] categoryNames) {
         Map<String, String> categories = _tagging.getCategoryNames();
         List<TaggingEntry> entries = new ArrayList<>();
         for (URI objectId : objectIds) {
            String[] object = _tagging.parseObjectUri(objectId.toString());
            if (object == null) {
               continue;
            }
            for (String tagId : _tagging.getAttachedTagIds(VcTagging.inventoryType(object[0]), object[1])) {
               Map<String, String> tag = _tagging.getTag(tagId);
               if (tag == null) {
                  continue;
               }
               String category = categories.get(tag.get("category"));
               if (categoryNames == null || Arrays.asList(categoryNames).contains(category)) {
                  entries.add(new TaggingEntry(objectId.toString(), tag.get("name"), category));
               }
            }
         }
         return entries.toArray(new TaggingEntry[entries.size()]);
      }

      @Override
      public TagAssociationInfo[] getModifiedTagAssociations(QName objectType, long generation) {
         String type = VcTagging.inventoryType(objectType.getName());
         if (type == null) {
            return new TagAssociationInfo[0];
         }
         List<TagAssociationInfo> changes = new ArrayList<>();
         _tagging.getChangedSince(type, generation).forEach((moId, gen) -> changes.add(
               new TagAssociationInfo(URI.create(_tagging.objectUri(objectType.getName(), moId)), gen)));
         return changes.toArray(new TagAssociationInfo[changes.size()]);
      }
   }
}
