package com.vmware.pbm.profile;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The datastore of each vSAN object, by object id: asked from VC once per object found; an
 * object VC does not know is asked again next time.
 */
public class BackingObjectIdToDsMorefCache {
   private final VcQuery vcQuery;
   private final Map<String, ManagedObjectReference> datastores = new ConcurrentHashMap<>();

   public BackingObjectIdToDsMorefCache(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   /** The datastore holding the object, or null when VC knows no such object. */
   public ManagedObjectReference get(String objectId) {
      // computeIfAbsent stores nothing when VC returns null, which is why an unknown object is
      // asked again. Concurrent callers for one id wait for a single query.
      return datastores.computeIfAbsent(objectId, vcQuery::getVsanObjectDatastore);
   }
}
