/*
 * Stand-in for the inventory query service client: works against the VC stand-in inventory. Its
 * tag manager answers from the tagging data of the VC stand-in (VcTagging: tags, categories,
 * "<type>.<moId>.tags" and their change generations); it also creates, lists, attaches, detaches
 * and deletes tags and categories there. A tag or category is referenced by type "Tag" or
 * "Category" and its inventory id; createVmomiStub gives the managed object of such a reference.
 */
package com.vmware.vim.storage.common.serviceclient.qs;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagAssociationInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.tagging.TaggingEntry;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.storage.common.vc.VcStandInClient;
import com.vmware.vim.storage.common.vc.VcTagging;

public class QsClientManager extends VcStandInClient {

   /** The tag manager of the query service; a client not connected yet is a QsException. */
   public TagManager getTagManager() throws QsException {
      try {
         connection();
      } catch (IllegalStateException e) {
         throw new QsException("Not connected to the query service", e);
      }
      return new StandInTagManager(VcTagging.get());
   }

   /** The managed object (Tag or Category) of the reference. */
   public Object createVmomiStub(Class<?> type, ManagedObjectReference ref) {
      connection();
      if (type == Tag.class) {
         return new StandInTag(VcTagging.get(), ref);
      }
      if (type == Category.class) {
         return new StandInCategory(VcTagging.get(), ref);
      }
      throw new IllegalArgumentException("No stub for " + type);
   }

   private static ManagedObjectReference tagRef(String id) {
      return new ManagedObjectReference(TAG, id);
   }

   private static final String TAG = "Tag";
   private static final String CATEGORY = "Category";
   private static final String TAG_TYPE = "tag";
   private static final String CATEGORY_TYPE = "category";

   /** The attributes of the tagging object of the reference; ManagedObjectNotFound when gone. */
   private static Map<String, String> lookUp(VcTagging tagging, String type,
         ManagedObjectReference ref) {
      Map<String, String> attributes = tagging.getVc().getObject(type, ref.getValue());
      if (attributes == null) {
         throw new ManagedObjectNotFound(ref);
      }
      return attributes;
   }

   private static final class StandInCategory implements Category {
      private final VcTagging _tagging;
      private final ManagedObjectReference _ref;

      private StandInCategory(VcTagging tagging, ManagedObjectReference ref) {
         _tagging = tagging;
         _ref = ref;
      }

      @Override
      public ManagedObjectReference _getRef() {
         return _ref;
      }

      @Override
      public CategoryInfo getInfo() {
         Map<String, String> attributes = lookUp(_tagging, CATEGORY_TYPE, _ref);
         CategoryInfo info = new CategoryInfoImpl();
         info.setName(attributes.get("name"));
         info.setDescription(attributes.get("description"));
         info.setCardinality(CategoryInfo.Cardinality.valueOf(
               attributes.getOrDefault("cardinality", CategoryInfo.Cardinality.multiple.name())));
         return info;
      }

      @Override
      public ManagedObjectReference createTag(TagInfo info) {
         lookUp(_tagging, CATEGORY_TYPE, _ref);
         _tagging.getVc().getObjects(TAG_TYPE).forEach((id, tag) -> {
            if (_ref.getValue().equals(tag.get("category")) && info.getName().equals(tag.get("name"))) {
               throw new AlreadyExistsFault("Tag " + info.getName() + " exists in the category");
            }
         });
         String id = TAG_TYPE + "-" + UUID.randomUUID();
         _tagging.getVc().put(TAG_TYPE, id, Map.of("name", info.getName(), "category",
               _ref.getValue(), "description", String.valueOf(info.getDescription())));
         return tagRef(id);
      }

      @Override
      public void delete() {
         lookUp(_tagging, CATEGORY_TYPE, _ref);
         _tagging.getVc().getObjects(TAG_TYPE).forEach((id, tag) -> {
            if (_ref.getValue().equals(tag.get("category"))) {
               new StandInTag(_tagging, tagRef(id)).delete();
            }
         });
         _tagging.getVc().remove(CATEGORY_TYPE, _ref.getValue());
      }
   }

   private static final class StandInTag implements Tag {
      private final VcTagging _tagging;
      private final ManagedObjectReference _ref;

      private StandInTag(VcTagging tagging, ManagedObjectReference ref) {
         _tagging = tagging;
         _ref = ref;
      }

      @Override
      public ManagedObjectReference _getRef() {
         return _ref;
      }

      @Override
      public TagInfo getInfo() {
         Map<String, String> attributes = lookUp(_tagging, TAG_TYPE, _ref);
         TagInfo info = new TagInfoImpl();
         info.setName(attributes.get("name"));
         info.setDescription(attributes.get("description"));
         return info;
      }

      @Override
      public void delete() {
         lookUp(_tagging, TAG_TYPE, _ref);
         _tagging.detachFromAll(_ref.getValue());
         _tagging.getVc().remove(TAG_TYPE, _ref.getValue());
      }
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

      @Override
      public ManagedObjectReference createCategory(CategoryInfo info, String categoryId) {
         if (enumerateCategories(info.getName()).length > 0) {
            throw new AlreadyExistsFault("Category " + info.getName() + " exists");
         }
         String id = categoryId != null ? categoryId : CATEGORY_TYPE + "-" + UUID.randomUUID();
         _tagging.getVc().put(CATEGORY_TYPE, id, Map.of("name", info.getName(), "description",
               String.valueOf(info.getDescription()), "cardinality", (info.getCardinality() == null
                     ? CategoryInfo.Cardinality.multiple : info.getCardinality()).name()));
         return new ManagedObjectReference(CATEGORY, id);
      }

      @Override
      public ManagedObjectReference[] enumerateCategories(String name) {
         List<ManagedObjectReference> refs = new ArrayList<>();
         _tagging.getCategoryNames().forEach((id, categoryName) -> {
            if (name == null || name.equalsIgnoreCase(categoryName)) {
               refs.add(new ManagedObjectReference(CATEGORY, id));
            }
         });
         return refs.toArray(new ManagedObjectReference[0]);
      }

      @Override
      public ManagedObjectReference[] enumerateTags(ManagedObjectReference category) {
         List<ManagedObjectReference> refs = new ArrayList<>();
         _tagging.getVc().getObjects(TAG_TYPE).forEach((id, tag) -> {
            if (category == null || category.getValue().equals(tag.get("category"))) {
               refs.add(tagRef(id));
            }
         });
         return refs.toArray(new ManagedObjectReference[0]);
      }

      @Override
      public void attachTagsToObject(URI objectId, ManagedObjectReference[] tags) {
         String[] object = objectOf(objectId);
         List<String> tagIds = new ArrayList<>(_tagging.getAttachedTagIds(object[0], object[1]));
         for (ManagedObjectReference ref : tags) {
            Map<String, String> tag = _tagging.getTag(ref.getValue());
            if (tag == null) {
               throw new InvalidTagAssociationFault("No tag " + ref.getValue());
            }
            Map<String, String> category = _tagging.getVc().getObject(CATEGORY_TYPE, tag.get("category"));
            boolean single = category != null && CategoryInfo.Cardinality.single.name()
                  .equals(category.get("cardinality"));
            for (String attached : tagIds) {
               Map<String, String> other = _tagging.getTag(attached);
               if (single && !attached.equals(ref.getValue()) && other != null
                     && tag.get("category").equals(other.get("category"))) {
                  throw new InvalidTagAssociationFault("The object carries a tag of the category already");
               }
            }
            if (!tagIds.contains(ref.getValue())) {
               tagIds.add(ref.getValue());
            }
         }
         _tagging.setAttachedTagIds(object[0], object[1], tagIds);
      }

      @Override
      public void detachTagsFromObject(URI objectId, ManagedObjectReference[] tags) {
         String[] object = objectOf(objectId);
         List<String> tagIds = new ArrayList<>(_tagging.getAttachedTagIds(object[0], object[1]));
         for (ManagedObjectReference ref : tags) {
            tagIds.remove(ref.getValue());
         }
         _tagging.setAttachedTagIds(object[0], object[1], tagIds);
      }

      /** [inventory type, moId] of an object URI of an existing object of this VC. */
      private String[] objectOf(URI objectId) {
         String[] object = _tagging.parseObjectUri(objectId.toString());
         String type = object == null ? null : VcTagging.inventoryType(object[0]);
         if (type == null || _tagging.getVc().getObject(type, object[1]) == null) {
            throw new InvalidTagAssociationFault("No object " + objectId);
         }
         return new String[] { type, object[1] };
      }
   }
}
