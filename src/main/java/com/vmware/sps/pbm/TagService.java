package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

import java.util.List;
import java.util.Map;

/**
 * Tag service.
 */
public interface TagService {

   /**
    * Given a list of placement hubs return a map of placement hub to array of TagInformation
    * objects
    */
   public Map<PlacementHub, TagInformation[]> getMapOfAssociatedTags(
                                                                     List<PlacementHub> placementHubs);

}
