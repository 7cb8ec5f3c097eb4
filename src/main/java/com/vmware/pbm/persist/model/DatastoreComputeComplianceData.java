package com.vmware.pbm.persist.model;

import java.io.Serializable;

/**
 * Marks a datastore whose entities' compliance is being computed; stored under the datastore's
 * managed object id while the computation runs, so it can be resumed after a restart.
 */
public class DatastoreComputeComplianceData implements Serializable {
   /**
    * Fixed so that records already in the store still deserialize after compatible changes to this
    * class.
    */
   private static final long serialVersionUID = 1L;

   private final String datastoreMoId;

   public DatastoreComputeComplianceData(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }
}
