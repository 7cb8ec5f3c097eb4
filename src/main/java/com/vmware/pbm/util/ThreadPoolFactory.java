/*
 * Hands out one shared executor per pool type, building it lazily from that type's configured
 * sizes and caching it in a map for later calls. The static entry points delegate to a single
 * instance that is created when the class loads. FORKJOINPOOL becomes a ForkJoinPool whose
 * parallelism is the configured core size, and every other type becomes a custom bounded executor
 * named after the type. getThreadPoolForParallelStreams skips the cache and builds a new
 * ForkJoinPool on each call.
 */
package com.vmware.pbm.util;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.task.CustomThreadPoolExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;

public class ThreadPoolFactory {
   private static final Logger logger =
         SPSLoggerFactory.getLogger(ThreadPoolFactory.class);

   public enum ThreadPoolTypeEnum {
      PROFILE, POLICY_BLOB, VENDOR_PROVIDER, VCQUERY, VLSI, GENERIC, FORKJOINPOOL
   }

   /**
    * Cache of created executors keyed by pool type; the initial capacity of 5 is only a sizing
    * hint for the map.
    */
   private Map<ThreadPoolTypeEnum, ExecutorService> poolMap =
      new ConcurrentHashMap<ThreadPoolTypeEnum, ExecutorService>(5);

   private static ThreadPoolFactory instance = new ThreadPoolFactory();

   private ThreadPoolFactory() {
   }

   public static ExecutorService getThreadPool(ThreadPoolTypeEnum threadPoolType) {
      return instance.getThreadPoolInt(threadPoolType);
   }

   private ExecutorService getExecutor(SpsConfiguration.ThreadPoolConfig
         threadPoolConfig, final ThreadPoolTypeEnum threadPoolType) {
      // FORKJOINPOOL uses only the core size as its parallelism, while other types pass core size,
      // max size, keep-alive time and queue size, with the enum name as the executor's name.
      return threadPoolType.equals(ThreadPoolTypeEnum.FORKJOINPOOL) ?
            createForkJoinPoolForParallelStreams(threadPoolConfig) :
            CustomThreadPoolExecutor.newCustomExecutor(
                  threadPoolConfig.getCorePoolSize(),
                  threadPoolConfig.getMaxPoolSize(),
                  threadPoolConfig.getKeepAliveTime(),
                  threadPoolConfig.getQueueSize(),
                  threadPoolType.toString());
   }

   private ExecutorService getThreadPoolInt(ThreadPoolTypeEnum threadPoolType) {
      // Fast path without locking: once a type is cached, later calls return the same executor.
      if (poolMap.containsKey(threadPoolType)) {
         return poolMap.get(threadPoolType);
      }
      SpsConfiguration.ThreadPoolConfig threadPoolConfig =
         SpsConfiguration.getThreadPoolConfig(threadPoolType);
      // The check is repeated under the lock so two callers that both missed the cache still store
      // only one executor per type; both of them may read the configuration above.
      synchronized (instance) {
         if (!poolMap.containsKey(threadPoolType)) {
            poolMap.put(threadPoolType,
                  getExecutor(threadPoolConfig, threadPoolType));
         }
      }
      return poolMap.get(threadPoolType);
   }

   public static ForkJoinPool getThreadPoolForParallelStreams() {
      return instance.createForkJoinPoolForParallelStreams(
            SpsConfiguration.getThreadPoolConfig(ThreadPoolTypeEnum.
                  FORKJOINPOOL));
   }

   /**
    * Creates a ForkJoinPool with defined parallelism level. This ForkJoinPool can
    * be plugged into a parallel streams.
    */
   private ForkJoinPool createForkJoinPoolForParallelStreams(SpsConfiguration.
         ThreadPoolConfig threadPoolConfig) {
      logger.debug("Startging parallel stream pool with paralellism of : " +
            threadPoolConfig.getCorePoolSize());
      return new ForkJoinPool(threadPoolConfig.getCorePoolSize());
   }
}
