/* Stand-in for the storage-common VC query service: answers from the VC stand-in inventory. */
package com.vmware.vim.storage.common.vc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VcQuery {
   public static final String DATASTORE = "datastore";

   /**
    * The datastores of each URL ("datastore.<moId>.url" in the inventory); URLs that match no
    * datastore are added to notFound and left out.
    */
   public Map<String, List<ManagedObjectReference>> getDatastoreMorefsForUrl(
         Collection<String> urls, List<String> notFound) {
      Map<String, List<ManagedObjectReference>> result = new HashMap<>();
      VcStandIn vc = VcStandIn.get();
      vc.getObjects(DATASTORE).forEach((moId, attributes) -> {
         String url = attributes.get("url");
         if (url != null && urls.contains(url)) {
            result.computeIfAbsent(url, u -> new ArrayList<>()).add(new ManagedObjectReference(
                  VcInventoryUtil.Type.Datastore.toString(), moId, vc.getVcGuid()));
         }
      });
      urls.stream().filter(url -> !result.containsKey(url)).forEach(notFound::add);
      return result;
   }
}
