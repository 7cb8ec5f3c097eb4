/*
 * Immutable record of a datastore change, holding the datastore's managed object id and a flag
 * that marks an unmount.
 */
package com.vmware.pbm.hostsync;

public class DatastoreOp {
   private final String datastoreMoId;
   private final boolean isUnMount;

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public boolean isUnMount() {
      return isUnMount;
   }

   public DatastoreOp(String datastoreMoId, boolean isUnMount) {
      this.datastoreMoId = datastoreMoId;
      this.isUnMount = isUnMount;
   }
}
