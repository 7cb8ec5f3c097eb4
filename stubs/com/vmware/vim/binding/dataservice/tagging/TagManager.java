/* Stand-in for the query service tag manager: attached tags and tag association changes. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;

import java.net.URI;

public interface TagManager {
   /**
    * One entry per tag attached to each object; categoryNames, when not null, keeps the tags of
    * these categories only.
    */
   TaggingEntry[] queryMapOfAttachedTags(URI[] objectIds, String[] categoryNames);

   /** The objects of the type whose tags changed after the generation. */
   TagAssociationInfo[] getModifiedTagAssociations(QName objectType, long generation);
}
