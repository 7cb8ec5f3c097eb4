/*
 * Stand-in for the storage-common sharded lock: a fixed number of reentrant locks; a key locks the
 * shard of its hash, several keys lock their shards in ascending order.
 */
package com.vmware.vim.storage.common.util;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class SharedLock {
   private final ReentrantLock[] _locks;

   public SharedLock(int count) {
      _locks = new ReentrantLock[count];
      for (int i = 0; i < count; i++) {
         _locks[i] = new ReentrantLock();
      }
   }

   public void lock(int hash) {
      _locks[Math.floorMod(hash, _locks.length)].lock();
   }

   public void unlock(int hash) {
      _locks[Math.floorMod(hash, _locks.length)].unlock();
   }

   public void lock(List<String> keys) {
      shards(keys).forEach(i -> _locks[i].lock());
   }

   public void unlock(List<String> keys) {
      shards(keys).descendingSet().forEach(i -> _locks[i].unlock());
   }

   private TreeSet<Integer> shards(List<String> keys) {
      TreeSet<Integer> shards = new TreeSet<>();
      keys.forEach(key -> shards.add(Math.floorMod(key.hashCode(), _locks.length)));
      return shards;
   }
}
