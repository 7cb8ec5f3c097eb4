package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Base of the resources of a hub that a compatible placement would use.
 */
public class MatchingResources extends DataObject {
   /**
    * Declares no fields; subclasses such as MatchingReplicationResources carry the matching
    * resources.
    */
   private static final long serialVersionUID = 1L;
}
