package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.IofilterInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IO filters each profile asks for, by profile id, kept by the profile manager; dropped as a
 * whole when the IO filter providers change.
 */
public class ProfileToIOFilterInfoCache {
   /**
    * Concurrent map, so entries can be used and cleared from different threads without a lock.
    */
   private final Map<String, IofilterInfo[]> _cache = new ConcurrentHashMap<>();

   /**
    * Forgets every entry.
    */
   public void invalidateAll() {
      // Entries put while the clear runs may survive it.
      _cache.clear();
   }
}
