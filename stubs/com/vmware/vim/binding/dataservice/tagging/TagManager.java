/*
 * Stand-in for the query service tag manager: attached tags, tag association changes, and the
 * creation, listing, attaching and detaching of tags and categories.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public interface TagManager {
   /**
    * One entry per tag attached to each object; categoryNames, when not null, keeps the tags of
    * these categories only.
    */
   TaggingEntry[] queryMapOfAttachedTags(URI[] objectIds, String[] categoryNames);

   /** The objects of the type whose tags changed after the generation. */
   TagAssociationInfo[] getModifiedTagAssociations(QName objectType, long generation);

   /**
    * Creates a category and returns its reference; categoryId, when not null, is its id.
    *
    * @throws com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault when a category of that
    *            name (ignoring case) exists
    */
   ManagedObjectReference createCategory(CategoryInfo info, String categoryId);

   /** The categories; name, when not null, keeps those of that name only. */
   ManagedObjectReference[] enumerateCategories(String name);

   /** The tags; category, when not null, keeps the tags of that category only. */
   ManagedObjectReference[] enumerateTags(ManagedObjectReference category);

   /**
    * Attaches the tags to the object (a VMOMI object URI of this VC).
    *
    * @throws com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault when the object
    *            or a tag does not exist, or a second tag of a single-cardinality category
    */
   void attachTagsToObject(URI objectId, ManagedObjectReference[] tags);

   /** Detaches the tags from the object; tags it does not carry are ignored. */
   void detachTagsFromObject(URI objectId, ManagedObjectReference[] tags);
}
