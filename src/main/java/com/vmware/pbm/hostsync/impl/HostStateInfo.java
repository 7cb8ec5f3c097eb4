/*
 * Holds one host's sync state: a worker-running flag, a removed flag, a version flag, blocking
 * queues of pending profile and datastore operations, and an attempt counter. The flag accessors
 * synchronize on this instance, while the queues and counter rely on their own thread-safe types
 * and take no lock. The put methods swap a queue's contents in two steps, clear then add.
 */
package com.vmware.pbm.hostsync.impl;

import com.vmware.pbm.hostsync.DatastoreOp;
import com.vmware.pbm.hostsync.ProfileOp;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class holds the profile database cache state of the given host.
 *
 */
public class HostStateInfo {

   private boolean isWorkerRunning = false;
   private boolean isRemoved = false;

   private BlockingQueue<ProfileOp> profileQueue =  new LinkedBlockingQueue<>();
   private BlockingQueue<DatastoreOp> datastoreQueue =  new LinkedBlockingQueue<>();

   /**
    * Atomic, so increment and reset need no lock on this object.
    */
   private AtomicInteger numAttempts = new AtomicInteger();

   /**
    * Set at construction but can be changed later through setIs70u1Host.
    */
   private boolean is70u1Host;

   public HostStateInfo(boolean is70u1Host) {
      this.is70u1Host = is70u1Host;
   }

   public synchronized boolean isWorkerRunning() {
      return isWorkerRunning;
   }

   public synchronized void setWorkerRunning(boolean isWorkerRunning) {
      this.isWorkerRunning = isWorkerRunning;
   }

   public synchronized boolean isRemoved() {
      return isRemoved;
   }

   public synchronized void setRemoved(boolean isRemoved) {
      this.isRemoved = isRemoved;
   }

   public synchronized void setIs70u1Host(boolean is70u1Host) {
      this.is70u1Host = is70u1Host;
   }

   public synchronized boolean is70u1Host() {
      return is70u1Host;
   }

   public BlockingQueue<ProfileOp> getProfileQueue() {
      return this.profileQueue;
   }

   public BlockingQueue<DatastoreOp> getDatastoreQueue() {
      return this.datastoreQueue;
   }

   public int getNumAttempts() {
      return numAttempts.get();
   }

   public void incrementNumAttempts() {
      numAttempts.incrementAndGet();
   }

   public void resetNumAttempts() {
      numAttempts.set(0);
   }

   /**
    * Clearing first drops any operations still pending, so the queue then holds the given list in
    * its order.
    */
   public void putProfileOpsToQueue(List<ProfileOp> profileOps) {
      getProfileQueue().clear();
      getProfileQueue().addAll(profileOps);
   }

   public void putDatastoreOpsToQueue(List<DatastoreOp> datastoreOps) {
      getDatastoreQueue().clear();
      getDatastoreQueue().addAll(datastoreOps);
   }
}
