/*
 * Serializes work per first-class-disk id by mapping each id's hash code onto a sharded shared
 * lock whose shard count comes from the "pbm.fcdSharedLockCount" property (default 1024).
 */
package com.vmware.pbm.util;

import com.vmware.vim.storage.common.util.SharedLock;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class to provide fcd locking, backed by a sharded shared lock keyed
 * on the Fcd id.
 */
public final class FcdLock {

   private static final int DEFAULT_FCD_SHARED_LOCK_COUNT = 1024;
   private static final int FCD_LOCK_SHARD_SIZE =
         Properties.getInstance().getIntProperty("pbm.fcdSharedLockCount",
               DEFAULT_FCD_SHARED_LOCK_COUNT);
   private static final SharedLock fcdLock = new SharedLock(FCD_LOCK_SHARD_SIZE);

   private FcdLock() {

   }

   public static void lock(String fcdId) {
      // Ids with equal hash codes map to the same key, so they contend with each other; unlock
      // must be called with the same id.
      fcdLock.lock(fcdId.hashCode());
   }

   public static void unlock(String fcdId) {
      fcdLock.unlock(fcdId.hashCode());
   }

   public static void lock(Collection<String> fcdIds) {
      // The collection is copied into a list before being handed to the shared lock.
      fcdLock.lock(new ArrayList<>(fcdIds));
   }

   public static void unlock(Collection<String> fcdIds) {
      fcdLock.unlock(new ArrayList<>(fcdIds));
   }
}
