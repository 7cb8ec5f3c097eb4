package com.vmware.pbm.qs.listener;

/**
 * Told by the DatastoreTagChangePoller of each datastore whose tags changed since its last poll.
 */
public interface DatastoreTagChangeListener {

   /**
    * Called once per poll for a datastore whose tag associations changed.
    *
    * @param datastoreMoId the managed object id of the datastore, e.g. "datastore-12"
    */
   void datastoreTagChangeAction(String datastoreMoId);
}
